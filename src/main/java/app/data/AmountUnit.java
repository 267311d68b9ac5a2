/*
 * Maps stored integer unit codes to amount units; fromCode returns Undefined for any code that
 * matches no constant.
 */
package app.data;

public enum AmountUnit
{
	Undefined(0),
	Teaspoons(1),
	Gram(2),
	Bags(3);

	public int code;

	private AmountUnit(int code)
	{
		this.code = code;
	}

	public static AmountUnit fromCode(int code)
	{
		for (AmountUnit au : AmountUnit.values())
		{
			if(au.code == code)
				return au;
		}
		return Undefined;
	}

}
