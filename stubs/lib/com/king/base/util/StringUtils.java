/* Stand-in for KingBase's string util (not served by any registry). */
package com.king.base.util;

public class StringUtils {

    /** true when null or only whitespace */
    public static boolean isBlank(CharSequence cs) {
        return cs == null || cs.toString().trim().length() == 0;
    }

    /** true when null or of length 0 */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /** true when not null and its text is not blank */
    public static boolean isNotEmpty(Object obj) {
        return obj != null && !isBlank(String.valueOf(obj));
    }

    /** true when both are null or equal */
    public static boolean isEqual(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }
}
