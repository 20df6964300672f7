// Stand-in for the engine's library: hex and escaping helpers used by the client.
package com.callerio.jeb.util.format;

public class Formatter {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Lowercase hex digits, two per byte, no separator: {0x60, 0x80} gives "6080". */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for(byte b : data) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    /** Lowercase hex digits, two per byte, a space between bytes: {0x60, 0x80} gives "60 80". */
    public static String formatBinaryLine(byte[] data) {
        return byteArrayToHexString(data).replaceAll("..(?!$)", "$0 ");
    }

    /**
     * Decode pairs of hex digits (either case). A last lone digit is ignored.
     * 
     * @throws IllegalArgumentException on a character that is not a hex digit
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] r = new byte[s.length() / 2];
        for(int i = 0; i < r.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if(hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + s);
            }
            r[i] = (byte)((hi << 4) | lo);
        }
        return r;
    }

    /**
     * Escape a text for HTML (&amp;, &lt;, &gt;, &quot;, &#39;). A null text gives "".
     * 
     * @param convertNewlines true to turn line breaks into &lt;br&gt; (for text outside a
     *            &lt;pre&gt; block), false to keep them
     */
    public static String htmlEscape(String s, boolean convertNewlines) {
        if(s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            case '\r':
                if(!convertNewlines) {
                    sb.append(c);
                }
                break;
            case '\n':
                sb.append(convertNewlines ? "<br>" : "\n");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
