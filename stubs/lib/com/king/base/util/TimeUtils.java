/* Stand-in for KingBase's time util (not served by any registry). */
package com.king.base.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /** now in the pattern */
    public static String getCurrentDate(String pattern) {
        return formatDate(new Date(), pattern);
    }

    /** the date in the pattern */
    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** a date text in one pattern rewritten in another; the text itself when it does not parse */
    public static String formatDate(String text, String fromPattern, String toPattern) {
        try {
            return formatDate(new SimpleDateFormat(fromPattern, Locale.getDefault()).parse(text), toPattern);
        } catch (ParseException e) {
            return text;
        }
    }
}
