/*
 * Parses dotted decimal versions from a string or from a file's trimmed UTF-8 text, and orders
 * them numerically part by part. The parsed text is kept for toString. Null stands for any input
 * that does not parse, including an unreadable file.
 */
package com.callerio.jeb.installer;

import java.io.File;
import java.io.IOException;

/**
 * A dotted numeric version, e.g. {@code 2.3.0.201705191520} (the last part may be a 12-digit
 * timestamp). The text it was parsed from is given back by {@link #toString()}.
 */
public class Version implements Comparable<Version> {
    private String text;
    private long[] parts;

    private Version(String text, long[] parts) {
        this.text = text;
        this.parts = parts;
    }

    public static Version parseFromString(String s) {
        if(s == null) {
            return null;
        }
        // The -1 limit keeps empty parts, so "1..2", "2." and "" all fail the digit check below
        // and give null.
        String[] elts = s.split("\\.", -1);
        long[] parts = new long[elts.length];
        for(int i = 0; i < elts.length; i++) {
            if(!elts[i].matches("[0-9]+")) {
                return null;
            }
            // Digits alone can still overflow a long, as twenty nines do, and that also gives
            // null.
            try {
                parts[i] = Long.parseLong(elts[i]);
            }
            catch(NumberFormatException e) {
                return null;
            }
        }
        return new Version(s, parts);
    }

    public static Version parseFromFile(File file) {
        try {
            return parseFromString(new String(IO.readFile(file), "UTF-8").trim());
        }
        catch(IOException e) {
            return null;
        }
    }

    @Override
    public int compareTo(Version o) {
        // Missing parts count as 0, so 2.3 equals 2.3.0, and 2.10 comes after 2.9 because parts
        // compare as numbers, not as text.
        int cnt = Math.max(parts.length, o.parts.length);
        for(int i = 0; i < cnt; i++) {
            long a = i < parts.length ? parts[i] : 0;
            long b = i < o.parts.length ? o.parts[i] : 0;
            if(a != b) {
                return Long.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return text;
    }
}
