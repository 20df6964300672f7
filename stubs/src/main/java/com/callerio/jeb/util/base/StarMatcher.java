// Stand-in for the engine's library: wildcard search of a pattern inside strings.
package com.callerio.jeb.util.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a pattern anywhere inside a string. In the pattern, '*' stands for any run of characters
 * (possibly empty) and, when enabled, '?' for any single character.
 */
public class StarMatcher {
    private final boolean ignoreCase;
    private final boolean questionMarkWildcard;
    /** The pattern's parts between stars; empty parts are dropped. */
    private final List<String> parts = new ArrayList<>();

    /** A case-insensitive matcher where only '*' is a wildcard. */
    public StarMatcher(String pattern) {
        this(pattern, true, false);
    }

    public StarMatcher(String pattern, boolean ignoreCase, boolean questionMarkWildcard) {
        this.ignoreCase = ignoreCase;
        this.questionMarkWildcard = questionMarkWildcard;
        for(String p : pattern.split("\\*")) {
            if(!p.isEmpty()) {
                parts.add(p);
            }
        }
    }

    /** Count of the pattern's characters that are not wildcards. */
    public int getCharSearchLength() {
        int n = 0;
        for(String p : parts) {
            for(int i = 0; i < p.length(); i++) {
                if(!isAnyChar(p.charAt(i))) {
                    n++;
                }
            }
        }
        return n;
    }

    /** True if the pattern occurs in the string. A pattern made only of stars (or empty) matches any string. */
    public boolean matches(String s) {
        if(s == null) {
            return false;
        }
        return parts.isEmpty() || find(s, 0) != null;
    }

    /**
     * Find the first occurrence of the pattern starting at or after an index; of the occurrences
     * starting there, the shortest is given.
     * 
     * @return the occurrence, or null if there is none or the pattern is made only of stars (it
     *         would give an empty occurrence)
     */
    public Result find(String s, int fromIndex) {
        if(parts.isEmpty()) {
            return null;
        }
        String first = parts.get(0);
        for(int start = Math.max(0, fromIndex); start + first.length() <= s.length(); start++) {
            if(!regionMatches(s, start, first)) {
                continue;
            }
            int end = start + first.length();
            for(int k = 1; k < parts.size() && end >= 0; k++) {
                end = indexOf(s, parts.get(k), end);
                if(end >= 0) {
                    end += parts.get(k).length();
                }
            }
            if(end < 0) {
                // later parts are missing after this start, and so after any later start
                return null;
            }
            return new Result(start, end);
        }
        return null;
    }

    private boolean isAnyChar(char c) {
        return questionMarkWildcard && c == '?';
    }

    private int indexOf(String s, String part, int from) {
        for(int i = from; i + part.length() <= s.length(); i++) {
            if(regionMatches(s, i, part)) {
                return i;
            }
        }
        return -1;
    }

    private boolean regionMatches(String s, int offset, String part) {
        for(int i = 0; i < part.length(); i++) {
            char p = part.charAt(i);
            if(isAnyChar(p)) {
                continue;
            }
            char c = s.charAt(offset + i);
            if(p != c && !(ignoreCase && (Character.toLowerCase(p) == Character.toLowerCase(c)
                    || Character.toUpperCase(p) == Character.toUpperCase(c)))) {
                return false;
            }
        }
        return true;
    }

    /** An occurrence: start index (inclusive) and end index (exclusive) in the searched string. */
    public static class Result {
        public final int charStartIndex;
        public final int charEndIndex;

        public Result(int charStartIndex, int charEndIndex) {
            this.charStartIndex = charStartIndex;
            this.charEndIndex = charEndIndex;
        }
    }
}
