// Stand-in for the engine's library: the build's licensing facts. This stand-in is a demo,
// non-debug, release build; the client's demo checks stay in force.
package com.callerio.jeb.client;

public class Licensing {
    /** Key of this build, as reported by the client. */
    public static final String buildkey = "demo-release";

    private static volatile boolean demoBuild = true;

    public static boolean isDemoBuild() {
        return demoBuild;
    }

    /**
     * Only a test's own call switches this build to a non-demo one, for that test alone; no start,
     * setting or default does.
     */
    public static void setDemoBuild(boolean demo) {
        demoBuild = demo;
    }

    public static boolean isDebugBuild() {
        return false;
    }

    public static boolean isReleaseBuild() {
        return true;
    }
}
