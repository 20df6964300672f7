/*
 * Builds the list of token extractors used to split native disassembly lines: the generic
 * extractors from TokenExtractor, plus five StringTokenExtractor instances that are each driven by
 * a delimiter predicate over a string and an index. Four predicates fire when index i is the last
 * character of a known marker that ends at i. The xref predicate also fires at a " (" followed by
 * a reference type code. The list is built on the first getTokenList call, then cached and
 * returned as an unmodifiable view.
 */
package com.callerio.jeb.rcpclient.util.asm;

import com.callerio.jeb.core.units.code.asm.analyzer.ReferenceType;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.format.TokenExtractor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Token extractor for native disassembly.
 * 
 */
public class NativeTokenExtractor {
    private static final String xref = "; xref: ";
    private static final String dynTarget = "; -> ";
    private static final String routine = "; ROUTINE: ";
    private static final String trampoline = "h: ";

    // delimiters: '=' or " /"
    private static final StringTokenExtractor.IStringDelimiterFinder DF_Assignment_List = (s, i) -> (s.charAt(i) == '=' || Strings.containsAt(s, i, " /"));

    /**
     * The marker test starts i - length + 1 characters back, so the marker must end exactly at i.
     * With the 8-character xref marker, a match at 10..17 makes i = 17 the delimiter.
     */
    private static final StringTokenExtractor.IStringDelimiterFinder DF_xref_List = (s, i) -> Strings.containsAt(s, i - xref.length() + 1, xref)
            || isSourceEnding(s, i);
    private static final StringTokenExtractor.IStringDelimiterFinder DF_dynamic_Target = (s, i) -> Strings.containsAt(s, i - dynTarget.length() + 1, dynTarget);
    private static final StringTokenExtractor.IStringDelimiterFinder DF_routine_desc = (s, i) -> Strings.containsAt(s, i - routine.length() + 1, routine);
    /**
     * A closing parenthesis also counts as a delimiter, but only when it is the last character of
     * the string.
     */
    private static final StringTokenExtractor.IStringDelimiterFinder DF_routine_desc_trampoline = (s, i) -> Strings.containsAt(s, i - trampoline.length() + 1, trampoline)
            || i == s.length() - 1 && s.charAt(i) == ')';

    private static boolean isSourceEnding(String s, int i) {
        // Positions i to i + 4 must exist, so a " (" too close to the end is never a delimiter.
        if(i + 5 > s.length()) {
            return false;
        }

        // a " (" followed by the code of a reference type
        if(!Strings.containsAt(s, i, " (")) {
            return false;
        }

        // Returns true on the first reference type whose code appears right after the space and
        // parenthesis.
        for(ReferenceType ref : ReferenceType.values()) {
            if(Strings.containsAt(s, i + 2, ref.getStrCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null until the first getTokenList call builds and caches the list.
     */
    private static List<TokenExtractor> tokenList = null;

    public static List<TokenExtractor> getTokenList() {
        if(tokenList == null) {
            List<TokenExtractor> list = new ArrayList<>(TokenExtractor.getGenericTokenList());
            list.add(new StringTokenExtractor(DF_Assignment_List));
            list.add(new StringTokenExtractor(DF_xref_List));
            list.add(new StringTokenExtractor(DF_dynamic_Target));
            list.add(new StringTokenExtractor(DF_routine_desc));
            list.add(new StringTokenExtractor(DF_routine_desc_trampoline));
            tokenList = Collections.unmodifiableList(list);
        }
        return tokenList;
    }
}
