// Stand-in for the engine's library: array helpers.
package com.callerio.jeb.util.collect;

public class ArrayUtil {
    public static final Object[] NO_OBJECT = new Object[0];

    /** Compare len bytes of a (from aoff) and b (from boff); false if either range is short. */
    public static boolean equalsBytes(byte[] a, int aoff, byte[] b, int boff, int len) {
        if(a == null || b == null || aoff < 0 || boff < 0 || len < 0 || aoff + len > a.length
                || boff + len > b.length) {
            return false;
        }
        for(int i = 0; i < len; i++) {
            if(a[aoff + i] != b[boff + i]) {
                return false;
            }
        }
        return true;
    }
}
