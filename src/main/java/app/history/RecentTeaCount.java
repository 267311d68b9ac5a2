package app.history;

import app.util.AlarmScheduler;

import java.util.Calendar;
import java.util.Date;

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
     * 12 March with 7 days gives 6 March, i.e. seven days counting the start day. With
     * Long.MAX_VALUE, the day lies so far back that the time is negative.
     */
    public long getSinceTime(){
        //calculate the first day of the range
        long days;

        if(sinceDays >= 0)
            days = sinceDays;
        else
            days = rangeDays;

        // Counted back in local days, so that the time zone and a clock change keep the day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(AlarmScheduler.startOfDay(startTime));
        calendar.add(Calendar.DATE, (int) Math.max(Integer.MIN_VALUE, 1 - days));
        long start = calendar.getTimeInMillis();

        start = new Date(start).getTime();

        return start;
    }
}
