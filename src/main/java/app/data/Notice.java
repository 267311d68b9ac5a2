/*
 * Pairs a piece of display text with the kind of notice it is, defaulting to tea notes.
 */
package app.data;

public class Notice
{
	public CharSequence text = "";
	
	public NoticeType type = NoticeType.TeaNotes;
	
	public Notice(CharSequence text, NoticeType type)
	{
		this.text = text;
		this.type = type;
	}
	
	public static enum NoticeType
	{
		TeaNotes, UpdateInfo
	}
}
