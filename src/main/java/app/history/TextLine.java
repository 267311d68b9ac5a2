/*
 * Title and optional subtitle for the list's header row.
 */
package app.history;

public class TextLine {
    public String title;
    public String subtitle;
}
