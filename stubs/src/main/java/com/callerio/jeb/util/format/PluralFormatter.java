// Stand-in for the engine's library: singular or plural word for a count.
package com.callerio.jeb.util.format;

public class PluralFormatter {
    /** The singular word for a count of 1 (or -1), else the plural word. */
    public static String count(long n, String singular, String plural) {
        return n == 1 || n == -1 ? singular : plural;
    }

    /** The word for a count, its plural made with an s. */
    public static String countS(long n, String singular) {
        return count(n, singular, singular + "s");
    }
}
