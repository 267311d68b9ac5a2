/*
 * Holds one infusion's duration and temperature; clone builds a new Duration from the seconds, so
 * replacing or changing the copy's duration leaves the original untouched.
 */
package app.data;

public class Infusion
{
	public Duration duration = new Duration(0, 0, 0);
	
	public double temperature = 0;
	
	
	@Override
	public Object clone()
	{
		Infusion inf = new Infusion();
		inf.duration = new Duration(this.duration.seconds);
		inf.temperature = this.temperature;
		return inf;
	}

	public void setDuration(int hours, int minutes, int seconds)
	{
		this.duration = new Duration(hours, minutes, seconds);
	}


}
