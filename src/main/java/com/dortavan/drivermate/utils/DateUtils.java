package com.dortavan.drivermate.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtils {

    /**
     * The first day of the month (0-based, as in Calendar) formatted with the pattern.
     */
    public static String getFirstDayOfMonthSpecifed(int year, int month, String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, 1);
        return new SimpleDateFormat(pattern).format(cal.getTime());
    }

    /**
     * The last day of the month (0-based, as in Calendar) formatted with the pattern.
     */
    public static String getLastDayOfMonthSpecifed(int year, int month, String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, 1);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new SimpleDateFormat(pattern).format(cal.getTime());
    }
}
