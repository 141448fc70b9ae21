/*
 * Parses and formats date text with a new SimpleDateFormat on each call. Locale.US keeps the
 * digits and separators ASCII regardless of the device locale.
 */
package com.yzq.rent.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具，日期文本形如 "yyyy-MM-dd HH:mm:ss"
 */
public class DateUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /**
     * Milliseconds in one day (86,400,000), computed in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    public enum DateFormat {
        YYYY_MM_DD_HH_MM("yyyy-MM-dd HH:mm");

        private final String pattern;

        DateFormat(String pattern) {
            this.pattern = pattern;
        }
    }

    /**
     * 两个日期之间相隔的整天数（end 早于 start 时为负），不足一天的部分舍去
     */
    public static int daysBetween(String start, String end) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME, Locale.US);
        // parse throws ParseException for text that does not match the pattern, and the exception
        // goes to the caller.
        long diff = sdf.parse(end).getTime() - sdf.parse(start).getTime();
        // Integer division truncates toward zero: a 47-hour gap gives 1, and -47 hours gives -1.
        return (int) (diff / DAY);
    }

    public static String format(Date date, DateFormat format) {
        // Only patterns from the DateFormat enum can be used, so callers cannot pass arbitrary
        // pattern text.
        return new SimpleDateFormat(format.pattern, Locale.US).format(date);
    }

    /**
     * date 是否晚于 other；两者按 "yyyy-MM-dd HH:mm" 读到分钟（秒被忽略），读不出时为 false
     */
    public static boolean isAfter(String date, String other) {
        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat.YYYY_MM_DD_HH_MM.pattern, Locale.US);
        try {
            return sdf.parse(date).after(sdf.parse(other));
        } catch (ParseException e) {
            return false;
        }
    }
}
