/* Stand-in for KingBase's string util (not served by any registry). */
package com.king.base.util;

public class g {

    /** true when null or only whitespace */
    public static boolean a(CharSequence cs) {
        return cs == null || cs.toString().trim().length() == 0;
    }

    /** true when null or of length 0 */
    public static boolean b(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /** true when not null and its text is not blank */
    public static boolean a(Object obj) {
        return obj != null && !a(String.valueOf(obj));
    }

    /** true when both are null or equal */
    public static boolean a(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }
}
