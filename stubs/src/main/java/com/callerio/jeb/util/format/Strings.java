// Stand-in for the engine's library: string helpers used by the client.
package com.callerio.jeb.util.format;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Strings {
    public static final String LINESEP = System.lineSeparator();

    /** Marker that encodeArray writes for a null element. */
    private static final String NULL_ELT = "\\0";

    public static String ff(String format, Object... args) {
        return String.format(format, args);
    }

    public static void ff(StringBuilder sb, String format, Object... args) {
        sb.append(String.format(format, args));
    }

    public static String safe(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String safe(String s, String def) {
        return s == null ? def : s;
    }

    /** The text, or def if it is null or empty. */
    public static String safe2(String s, String def) {
        return s == null || s.isEmpty() ? def : s;
    }

    public static String capitalizeFirst(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The words of a camel-case name: "maxTimeTotal" gives "Max time total"; a run of capitals is a
     * word ("useHTTPProxy" gives "Use HTTP proxy").
     * 
     * @param capitalize capitalize the first word
     * @param lowerCase lower-case the other words, but the runs of capitals
     * @throws ParseException at a character that is neither a letter nor a digit
     */
    public static String camelCaseToString(String s, boolean capitalize, boolean lowerCase) throws ParseException {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for(int i = 0; i <= s.length(); i++) {
            if(i < s.length() && !Character.isLetterOrDigit(s.charAt(i))) {
                throw new ParseException("Not a camel-case name: " + s, i);
            }
            boolean boundary = i == s.length() || i > start && Character.isUpperCase(s.charAt(i))
                    && (!Character.isUpperCase(s.charAt(i - 1))
                            || i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1)));
            if(boundary && i > start) {
                String w = s.substring(start, i);
                if(start == 0) {
                    w = capitalize ? capitalizeFirst(w) : w;
                }
                else if(lowerCase && !(w.length() > 1 && w.equals(w.toUpperCase()))) {
                    w = w.toLowerCase();
                }
                sb.append(start == 0 ? "" : " ").append(w);
                start = i;
            }
        }
        return sb.toString();
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String rtrim(String s) {
        return s == null ? null : s.stripTrailing();
    }

    public static String spaces(int count) {
        return generate(" ", count);
    }

    public static String generate(String s, int count) {
        return count <= 0 ? "" : s.repeat(count);
    }

    /** The string cut to maxLength characters, the last ones replaced by the suffix when it is cut. */
    public static String truncateWithSuffix(String s, int maxLength, String suffix) {
        if(s == null || s.length() <= maxLength) {
            return s;
        }
        if(maxLength <= suffix.length()) {
            return s.substring(0, maxLength);
        }
        return s.substring(0, maxLength - suffix.length()) + suffix;
    }

    /**
     * Split a text on its line breaks (\n, \r\n or \r). A line break that ends the text does not
     * give an extra empty line; an empty text has no lines.
     */
    public static String[] splitLines(String s) {
        if(s == null || s.isEmpty()) {
            return new String[0];
        }
        String[] lines = s.split("\r\n|\n|\r", -1);
        if(lines.length > 1 && lines[lines.length - 1].isEmpty()) {
            String[] r = new String[lines.length - 1];
            System.arraycopy(lines, 0, r, 0, r.length);
            return r;
        }
        return lines;
    }

    public static String join(CharSequence separator, Iterable<?> elements) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(Object o : elements) {
            if(!first) {
                sb.append(separator);
            }
            sb.append(o);
            first = false;
        }
        return sb.toString();
    }

    public static String decodeUTF8(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Decode bytes with the platform's charset. */
    public static String decodeLocal(byte[] data) {
        return new String(data, Charset.defaultCharset());
    }

    /** Encode a string with the platform's charset. */
    public static byte[] encodeLocal(String s) {
        return s.getBytes(Charset.defaultCharset());
    }

    /**
     * Encode an array of elements (their string forms) as a single string that decodeArray
     * splits back: elements are separated by commas; backslashes, commas and line breaks are
     * escaped; a null element is kept as null.
     */
    public static String encodeArray(Object[] elements) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < elements.length; i++) {
            if(i > 0) {
                sb.append(',');
            }
            if(elements[i] == null) {
                sb.append(NULL_ELT);
                continue;
            }
            for(char c : elements[i].toString().toCharArray()) {
                switch(c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case ',':
                    sb.append("\\,");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /** Reverse of encodeArray. A null or empty string gives an empty array. */
    public static String[] decodeArray(String s) {
        List<String> r = new ArrayList<>();
        if(s == null || s.isEmpty()) {
            return new String[0];
        }
        StringBuilder cur = new StringBuilder();
        boolean isNull = false;
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if(c == ',') {
                r.add(isNull ? null : cur.toString());
                cur.setLength(0);
                isNull = false;
            }
            else if(c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                if(e == 'n') {
                    cur.append('\n');
                }
                else if(e == 'r') {
                    cur.append('\r');
                }
                else if(e == '0') {
                    isNull = true;
                }
                else {
                    cur.append(e);
                }
            }
            else {
                cur.append(c);
            }
        }
        r.add(isNull ? null : cur.toString());
        return r.toArray(new String[0]);
    }

    /** Encode a map as the array of its keys and values, in iteration order. */
    public static String encodeMap(Map<String, String> map) {
        Object[] a = new Object[map.size() * 2];
        int i = 0;
        for(Map.Entry<String, String> e : map.entrySet()) {
            a[i++] = e.getKey();
            a[i++] = e.getValue();
        }
        return encodeArray(a);
    }

    /** Reverse of encodeMap; gives a new modifiable map (empty for a null or empty string). */
    public static Map<String, String> decodeMap(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        String[] a = decodeArray(s);
        for(int i = 0; i + 1 < a.length; i += 2) {
            map.put(a[i], a[i + 1]);
        }
        return map;
    }

    /**
     * Get a comparator of strings (nulls first).
     * 
     * @param caseSensitive false to compare regardless of case
     * @param descending true to reverse the order
     */
    public static Comparator<String> getComparator(boolean caseSensitive, boolean descending) {
        Comparator<String> c = caseSensitive ? Comparator.naturalOrder() : String.CASE_INSENSITIVE_ORDER;
        if(descending) {
            c = c.reversed();
        }
        return Comparator.nullsFirst(c);
    }
}
