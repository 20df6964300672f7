/*
 * Resolves the program directory and its parent, runs a LibraryInstaller over them, and ends the
 * JVM with the outcome as exit status: 0 on success or when either directory cannot be found, -1
 * when installation fails.
 */
package com.callerio.jeb.installer;

import java.io.File;

public class DependencyInstaller {
    public static void start() {
        start(null);
    }

    /**
     * Defaults: version 0 lets the package registry pick the best package for this OS, with no
     * forced reinstall, hash checking on and cached copies allowed.
     */
    public static void start(String prgdir) {
        start(prgdir, 0, false, false, false);
    }

    public static void start(String prgdir, int requestedSpVersion, boolean forceReinstall, boolean doNotCheckHash,
            boolean bypassCache) {
        if(prgdir == null) {
            prgdir = Util.getCurrentJarDirectory();
            if(prgdir == null) {
                System.exit(0);
            }
        }
        String basedir = new File(prgdir).getParent();
        if(basedir == null) {
            System.exit(0);
        }

        if(!installSupportPackage(basedir, prgdir, requestedSpVersion, forceReinstall, doNotCheckHash, bypassCache)) {
            System.exit(-1);
        }

        System.exit(0);
    }

    private static boolean installSupportPackage(String basedir, String prgdir, int requestedSpVersion,
            boolean forceReinstall, boolean doNotCheckHash, boolean bypassCache) {
        LibraryInstaller li = new LibraryInstaller(basedir, prgdir, requestedSpVersion, forceReinstall, doNotCheckHash,
                bypassCache);
        return li.installAll();
    }
}
