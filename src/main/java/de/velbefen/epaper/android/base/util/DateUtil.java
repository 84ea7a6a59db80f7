package de.velbefen.epaper.android.base.util;

import java.util.Calendar;

/**
 * Date windows for the library filter. calendarField is Calendar.YEAR or Calendar.MONTH: the window
 * is the year or the month that contains the given calendar.
 */
public final class DateUtil {

    /**
     * @return epoch ms of the first instant of the window
     */
    public static long getStart(Calendar calendar, int calendarField) {
        return getWindowStart(calendar, calendarField).getTimeInMillis();
    }

    /**
     * @return epoch ms of the last instant of the window (inclusive)
     */
    public static long getEnd(Calendar calendar, int calendarField) {
        Calendar end = getWindowStart(calendar, calendarField);
        end.add(calendarField, 1);
        return end.getTimeInMillis() - 1;
    }

    private static Calendar getWindowStart(Calendar calendar, int calendarField) {
        // A copy, so the caller's calendar stays as it is.
        Calendar start = (Calendar) calendar.clone();
        if (calendarField == Calendar.YEAR) {
            start.set(Calendar.MONTH, Calendar.JANUARY);
        }
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    private DateUtil() {
    }
}
