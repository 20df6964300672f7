// Stand-in for the engine's library: the build's licensing facts. This stand-in is a demo,
// non-debug, release build; the client's demo checks stay in force.
package com.callerio.jeb.client;

public class Licensing {
    /** Key of this build, as reported by the client. */
    public static final String buildkey = "demo-release";

    private static volatile boolean demo = true;

    public static boolean isDemoBuild() {
        return demo;
    }

    public static boolean isDebugBuild() {
        return false;
    }

    public static boolean isReleaseBuild() {
        return true;
    }

    /** For tests only (from a test class in this package): switch the demo state. */
    static void setDemoBuildForTesting(boolean demoBuild) {
        demo = demoBuild;
    }
}
