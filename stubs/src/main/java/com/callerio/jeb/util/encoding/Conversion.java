// Stand-in for the engine's library: string-to-number parsing with defaults.
package com.callerio.jeb.util.encoding;

public class Conversion {
    /** Parse an int (see stringToLong); 0 if the text is not a number or is out of range. */
    public static int stringToInt(String s) {
        Long v = parse(s);
        return v == null || v != v.intValue() ? 0 : v.intValue();
    }

    /** Parse a long: decimal or 0x-prefixed hexadecimal, with a sign; def if it is none. */
    public static long stringToLong(String s, long def) {
        Long v = parse(s);
        return v == null ? def : v;
    }

    private static Long parse(String s) {
        if(s == null) {
            return null;
        }
        s = s.trim();
        boolean neg = false;
        if(s.startsWith("-") || s.startsWith("+")) {
            neg = s.charAt(0) == '-';
            s = s.substring(1);
        }
        int radix = 10;
        if(s.startsWith("0x") || s.startsWith("0X")) {
            radix = 16;
            s = s.substring(2);
        }
        if(s.isEmpty() || !Character.isLetterOrDigit(s.charAt(0))) {
            return null;
        }
        try {
            long v = Long.parseLong(neg ? "-" + s : s, radix);
            return v;
        }
        catch(NumberFormatException e) {
            return null;
        }
    }
}
