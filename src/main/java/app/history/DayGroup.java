/*
 * One calendar day of sessions: its local day start and session count.
 */
package app.history;

public class DayGroup{
    public long dayStart;
    public int teaCount;
}
