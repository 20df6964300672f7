// Stand-in for the analysis engine: a dotted numeric version, such as 1.2 or 3.0.15.
package com.callerio.jeb.core;

public class Version {
    private final String text;

    private Version(String text) {
        this.text = text;
    }

    /** The version written in the string, or null if it is not numbers separated by dots. */
    public static Version parse(String s) {
        return s != null && s.matches("[0-9]+(\\.[0-9]+)*") ? new Version(s) : null;
    }

    @Override
    public String toString() {
        return text;
    }
}
