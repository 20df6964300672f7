// Stand-in for the engine's library: the client's string table. It holds no text: each
// string is a placeholder made from its number.
package com.callerio.jeb.client;

public class S {
    /** The placeholder "[n]" for string number n. */
    public static String s(int n) {
        return "[" + n + "]";
    }
}
