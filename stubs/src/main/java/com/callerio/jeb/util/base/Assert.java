// Stand-in for the engine's library: assertions that always run.
package com.callerio.jeb.util.base;

public class Assert {
    /** @throws RuntimeException if the condition is false */
    public static void a(boolean condition) {
        if(!condition) {
            throw new RuntimeException("Assertion failed");
        }
    }
}
