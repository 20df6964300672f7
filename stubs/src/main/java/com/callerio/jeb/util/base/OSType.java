// Stand-in for the engine's utility library: the operating system the JVM runs on.
package com.callerio.jeb.util.base;

public enum OSType {
    WINDOWS,
    MAC,
    LINUX,
    OTHER;

    public static OSType determine() {
        String name = System.getProperty("os.name", "").toLowerCase();
        return name.startsWith("windows") ? WINDOWS : name.startsWith("mac") ? MAC : name.startsWith("linux") ? LINUX : OTHER;
    }

    public boolean isWindows() {
        return this == WINDOWS;
    }
}
