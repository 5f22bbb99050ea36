/*
 * Small static string helpers: a null-or-empty test, comma grouping of integers, distance text in
 * metres or kilometres, and zero-padding for values below ten.
 */
package com.quatevan.shcodeclib.common.util;

public class StringUtil {

    /**
     * Only null and "" count as blank. Whitespace-only strings do not.
     */
    public static boolean isBlank(String str) {
        if (str == null || str.length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Convert a number to a string that is easier to see <br>
     * For example, 1200->1,200    -2468->-2,468
     */
    public static String getNumStr(int num) {
        // The grouping works on the magnitude, and the sign is added back at the end.
        String tmpStr = Integer.toString(num < 0 ? num * -1 : num);
        StringBuffer buff = new StringBuffer(tmpStr);
        // Reversing lets commas be inserted every 3 digits from the right. For 1234567, "7654321"
        // becomes "765,432,1", which reverses to "1,234,567".
        buff.reverse();
        int lens = buff.length();
        int cnt = 0;
        for (int i = 3; i < lens; i = i + 3) {
            if (lens > i) {
                buff.insert(i + cnt, ",");
            }
            // Each inserted comma shifts later positions right by one.
            cnt++;
        }
        buff.reverse();
        String result = "";
        if (num < 0) {
            result = result + "-";
        }
        return result + buff;
    }

    /**
     * Distance expression, based on size <br>
     * getDistString (400.0) -> 400m<br>
     * getDistString (40000.0) -> 40.0km<br>
     *
     * @param dist Distance (m)
     */
    public static String getDistString(double dist) {
        if (dist < 0) {
            String orig = String.valueOf(dist);
            // Dropping the leading '-' from the text gives the absolute value.
            dist = Double.valueOf(orig.substring(1));
        }
        if (dist > 1000) {
            // Rounds to one decimal place in km. For example, 1234567 m gives 1234.6.
            float km = Math.round(dist / 1000 * 10f) / 10f;
            String kminstr = String.valueOf(km);
            String kmin = kminstr.substring(0, kminstr.indexOf("."));
            // The integer part gets comma grouping and the decimal part is kept, giving
            // "1,234.6km".
            return (getNumStr(Integer.valueOf(kmin)) + kminstr.substring(kminstr.indexOf(".")) + "km").trim();
        } else {
            // Distances up to exactly 1000 stay in metres, so 1000 gives "1,000m".
            int diff = (int) Math.round(dist);
            return (getNumStr(diff) + "m").trim();
        }
    }

    /**
     * Pads values below 10 with a leading zero
     */
    public static String getPad0Num(int val) {
        // For example, 7 gives "07", and 12 is returned unchanged.
        if (val < 10) {
            return "0" + String.valueOf(val);
        } else {
            return String.valueOf(val);
        }
    }

}
