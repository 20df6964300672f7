// Stand-in for the engine's library: the operating system the program runs on.
package com.callerio.jeb.util.base;

import java.util.Locale;

public enum OSType {
    WINDOWS,
    MAC,
    LINUX,
    OTHER;

    /** The type of the running system, from the os.name property. */
    public static OSType determine() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if(name.startsWith("windows")) {
            return WINDOWS;
        }
        if(name.startsWith("mac") || name.startsWith("darwin")) {
            return MAC;
        }
        if(name.startsWith("linux")) {
            return LINUX;
        }
        return OTHER;
    }

    public boolean isWindows() {
        return this == WINDOWS;
    }
}
