/*
 * Base64 encoding and decoding with the standard 64-character alphabet and '=' padding, between
 * byte arrays, char arrays and Strings. Static lookup tables built once at class load are shared
 * by both directions. The String overloads turn text into bytes with a named charset (ISO-8859-1
 * by default) and delegate to the array methods. Any failure comes back as an empty String from
 * the String overloads and as null from decode(char[]).
 */
package com.quatevan.shcodeclib.common.util;

public class Base64 {

    /**
     * Maps each 6-bit value 0..63 to its output character: A-Z, a-z, 0-9, then '+' and '/'.
     */
    private static char[] ENCODE_TABLE;
    /**
     * Indexed by ASCII code. Holds the 6-bit value for each alphabet character and -1 for every
     * other code.
     */
    private static byte[] DECODE_TABLE;

    static {
        ENCODE_TABLE = new char[64];
        char c;
        int i;
        for (c = 'A', i = 0; c <= 'Z'; ++c, ++i) ENCODE_TABLE[i] = c;
        for (c = 'a'; c <= 'z'; ++c, ++i) ENCODE_TABLE[i] = c;
        for (c = '0'; c <= '9'; ++c, ++i) ENCODE_TABLE[i] = c;
        ENCODE_TABLE[i] = '+';
        ENCODE_TABLE[i + 1] = '/';

        DECODE_TABLE = new byte[128];

        for (i = 0; i < DECODE_TABLE.length; i++) {
            // Pre-filling with -1 lets decode reject non-alphabet characters with a single sign
            // check.
            DECODE_TABLE[i] = -1;
        }

        for (i = 0; (i < 64); ++i) {
            DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
        }
    }

    /**
     * Prints to stdout with a "(file,line)" prefix taken from the caller's frame.
     */
    private static void DEBUG_PRINT(String s) {
        StackTraceElement[] m = (new Exception()).getStackTrace();
        // Index 0 is this method, so index 1 is the method that called it.
        StackTraceElement st = m[1];
        String prefix;
        prefix = "(" + st.getFileName() + "," + st.getLineNumber() + ") ";
        System.out.println(prefix + s);
    }

    /**
     * Returns "" if the charset is unknown or anything else throws.
     */
    public static String encode(String s, String encoding) {
        String rValue = "";
        try {
            byte[] sBytes = s.getBytes(encoding);
            char[] cValues = Base64.encode(sBytes, sBytes.length);
            rValue = new String(cValues);
        } catch (Exception e) {
        }
        return rValue;
    }

    public static String encode(String s) {
        return Base64.encode(s, "ISO-8859-1");
    }

    /**
     * Encodes the first len bytes in groups of three, and each group gives four characters.
     */
    public static char[] encode(byte[] data, int len) {

        // The number of significant characters. For len=1 it is 2, so two '=' follow. For len=2 it
        // is 3, so one '=' follows.
        int dataLen = ((len * 4 + 2) / 3);
        // Rounds up to whole 4-character groups.
        char[] out = new char[((len + 2) / 3) * 4];

        int i = 0, index = 0;
        while (i < len) {
            int b0, b1, b2;

            b0 = data[i++] & 0xff;
            if (i < len) {
                b1 = data[i++] & 0xff;
            } else {
                // Missing trailing bytes count as zero. They only affect positions that become
                // '='.
                b1 = 0;
            }
            if (i < len) {
                b2 = data[i++] & 0xff;
            } else {
                b2 = 0;
            }

            int c0 = b0 >>> 2;
            int c1 = ((b0 & 0x3) << 4) | (b1 >>> 4);
            int c2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
            int c3 = b2 & 0x3f;

            out[index++] = ENCODE_TABLE[c0];
            out[index++] = ENCODE_TABLE[c1];
            out[index] = (index < dataLen) ? ENCODE_TABLE[c2] : '=';
            index++;
            out[index] = (index < dataLen) ? ENCODE_TABLE[c3] : '=';
            index++;

        }
        return out;

    }

    public static String decode(String s) {
        return decode(s, "ISO-8859-1");
    }

    /**
     * If decode(char[]) rejects the input, it returns null. The String constructor then throws,
     * and the catch turns this into "".
     */
    public static String decode(String s, String encoding) {
        try {
            char[] cValues = s.toCharArray();
            byte[] sBytes = Base64.decode(cValues);
            return new String(sBytes, encoding);
        } catch (Exception e) {
            DEBUG_PRINT("ERR-decode(): " + e.toString());
            return "";

        }
    }

    /**
     * Returns null if the length is not a multiple of 4 or if any character is outside the
     * alphabet.
     */
    public static byte[] decode(char[] data) {

        int len = data.length;

        if ((len % 4) != 0) {
            return null;
        }

        // Strips trailing '=' so that len counts only data characters.
        while ((len > 0) && (data[len - 1] == '=')) {
            --len;
        }

        // For example, "QQ==" leaves len 2, so outLen is 1.
        int outLen = (len * 3) / 4;
        byte[] out = new byte[outLen];

        int i = 0, index = 0;
        while (i < len) {
            char c0 = (i < len) ? data[i++] : 'A';
            char c1 = data[i++];
            char c2 = (i < len) ? data[i++] : 'A';
            char c3 = (i < len) ? data[i++] : 'A';

            // Checked before the table lookup, since DECODE_TABLE has only 128 entries.
            if ((c0 > 0x7f) || (c1 > 0x7f) || (c2 > 0x7f) || (c3 > 0x7f)) {
                return null;
            }

            byte b0 = DECODE_TABLE[c0];
            byte b1 = DECODE_TABLE[c1];
            byte b2 = DECODE_TABLE[c2];
            byte b3 = DECODE_TABLE[c3];

            if ((b0 < 0) || (b1 < 0) || (b2 < 0) || (b3 < 0)) {
                return null;
            }

            int o0 = (b0 << 2) | (b1 >>> 4);
            int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
            int o2 = ((b2 & 3) << 6) | b3;

            out[index++] = (byte) o0;
            // The last group may yield only one or two bytes. outLen stops writes past the real
            // data.
            if (index < outLen) {
                out[index++] = (byte) o1;
            }
            if (index < outLen) {
                out[index++] = (byte) o2;
            }

        }
        return out;
    }
}
