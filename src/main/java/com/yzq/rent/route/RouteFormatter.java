/*
 * Turns durations in seconds and distances in metres into short display text, using the largest
 * unit that fits.
 */
package com.yzq.rent.route;

import java.util.Locale;

/**
 * 路线时长与距离的显示文本
 */
public class RouteFormatter {

    /**
     * 秒数转为 "1小时5分钟"、"12分钟" 或 "40秒"
     */
    public static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            // Minutes are what remains after whole hours, and leftover seconds are dropped: 3900
            // gives 1小时5分钟, and 3600 gives 1小时0分钟.
            return seconds / 3600 + "小时" + seconds % 3600 / 60 + "分钟";
        }
        if (seconds >= 60) {
            return seconds / 60 + "分钟";
        }
        return seconds + "秒";
    }

    /**
     * 米数转为 "1.2公里" 或 "350米"
     */
    public static String formatDistance(int metres) {
        if (metres >= 1000) {
            // Locale.US keeps a dot as the decimal separator; 1234 gives 1.2公里.
            return String.format(Locale.US, "%.1f公里", metres / 1000.0);
        }
        return metres + "米";
    }
}
