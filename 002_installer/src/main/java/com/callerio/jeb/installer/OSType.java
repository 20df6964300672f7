/*
 * Maps the JVM's os.name and os.arch properties onto a platform and word-size constant, or UNKNOWN
 * for any other system; isMac groups the two macOS values.
 */
package com.callerio.jeb.installer;

/**
 * Operating system and word size of the running JVM.
 */
public enum OSType {
    WIN32,
    WIN64,
    LINUX32,
    LINUX64,
    OSX32,
    OSX64,
    UNKNOWN;

    public static OSType determine() {
        String name = System.getProperty("os.name", "").toLowerCase();
        // Any arch containing 64 counts as 64-bit, such as amd64, x86_64 or aarch64; a missing
        // property counts as 32-bit.
        boolean is64bit = System.getProperty("os.arch", "").contains("64");
        if(name.startsWith("windows")) {
            return is64bit ? WIN64 : WIN32;
        }
        if(name.startsWith("mac") || name.startsWith("darwin")) {
            return is64bit ? OSX64 : OSX32;
        }
        if(name.startsWith("linux")) {
            return is64bit ? LINUX64 : LINUX32;
        }
        return UNKNOWN;
    }

    public boolean isMac() {
        return this == OSX32 || this == OSX64;
    }
}
