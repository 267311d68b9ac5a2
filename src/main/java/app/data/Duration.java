package app.data;

public class Duration
{
	public double seconds = 0d;
	
	public Duration(double seconds)
	{
		this.seconds = seconds;
	}
	
	public Duration(int hours, int minutes, int seconds)
	{
		// Uses long arithmetic so large hour counts do not overflow int before conversion to
		// double.
		this.seconds = hours * 3600L + minutes * 60L + (double) seconds;
	}
	
	/**
	 * Returns the number of hours corresponding to the current value of
	 * {@link #seconds}, truncated to an integer.
	 * 
	 * @return the hour part of the duration
	 */
	public int getHours()
	{
		return (int) (seconds / 3600d);
	}
	
	/**
	 * Returns the number of minutes (not including hours) corresponding to the
	 * current value of {@link #seconds}, truncated to an integer.
	 * 
	 * @return the minute part of the duration
	 */
	public int getMinutes()
	{
		// Example: 3725 s gives 62.08 minutes, minus 60 for the hour, truncated to 2.
		return (int) (seconds / 60d - getHours() * 60);
	}
	
	/**
	 * Returns the number of seconds (not including hours and minutes)
	 * corresponding to the current value of {@link #seconds}, truncated to
	 * an integer.
	 * 
	 * @return the second part of the duration
	 */
	public int getSeconds()
	{
		// With 3725 s this gives 5; negative durations yield negative parts.
		return (int) (seconds % 60d);
	}
}
