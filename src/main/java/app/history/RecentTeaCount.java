package app.history;

import app.util.AlarmScheduler;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RecentTeaCount {
    public static class DayRanges{
        /**
         * Range lengths in days. Long.MAX_VALUE must stay last, because the adapter treats the
         * final range as all history.
         */
        public static final long[] dayRanges = new long[]
                {
                        1,
                        2,
                        7,
                        30,
                        180,
                        365,
                        Long.MAX_VALUE,
                };
    }

    public long startTime;
    public long rangeDays;
    public int count = 0;
    public long sinceDays;

    public RecentTeaCount(){
        startTime = AlarmScheduler.startOfDay(System.currentTimeMillis());
        rangeDays = Long.MAX_VALUE;
        // -1 means unset, so getSinceTime falls back to rangeDays.
        sinceDays = -1;
    }

    public RecentTeaCount(long startTime, long rangeDays){
        this.startTime = AlarmScheduler.startOfDay(startTime);
        this.rangeDays = rangeDays;
        sinceDays = -1;
    }

    /**
     * Day 19000 with 7 days gives day 18994, i.e. seven days counting the start day. With
     * Long.MAX_VALUE, toMillis saturates to Long.MIN_VALUE.
     */
    public long getSinceTime(){
        //calculate the first day of the range
        long days;

        if(sinceDays >= 0)
            days = sinceDays;
        else
            days = rangeDays;

        long start = AlarmScheduler.startOfDay(startTime);
        start = TimeUnit.MILLISECONDS.toDays(start);
        start = start - days + 1;
        start = TimeUnit.DAYS.toMillis(start);

        start = new Date(start).getTime();

        return start;
    }
}
