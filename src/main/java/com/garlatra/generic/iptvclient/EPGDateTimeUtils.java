package com.garlatra.generic.iptvclient;

import java.util.Calendar;
import java.util.Date;

/**
 * Day boundaries in Unix seconds, the unit of the API's since and till and of the EPG's start and
 * stop.
 */
public class EPGDateTimeUtils {

    /**
     * Local midnight at the start of the given date's day, plus secs.
     */
    public static long getStartOfDay(Date date, int secs) {
        return startOfDay(date).getTimeInMillis() / 1000 + secs;
    }

    /**
     * Local midnight at the end of the given date's day (the start of the next one), plus secs;
     * e.g. -300 gives 23:55 of that day.
     */
    public static long getEndOfDay(Date date, int secs) {
        Calendar calendar = startOfDay(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() / 1000 + secs;
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
