/*
 * One brewing record: tea id, start time, duration and infusion index.
 */
package app.history;

import app.data.Duration;

public class TeaSession {
    public Duration duration;
    public int teaId;
    public long startTime;
    public int infusionIndex;
}
