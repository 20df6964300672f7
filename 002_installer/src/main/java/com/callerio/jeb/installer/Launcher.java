/*
 * Command-line entry point: parses a mode flag and installer options, stops at -- to leave the
 * remaining arguments for the launched program, checks the Java version, then hands off to
 * DependencyInstaller or Updater. Both paths end the JVM through System.exit, and exit codes
 * distinguish outcomes: -2 for usage or argument errors, -3 when the user declines after the Java
 * warning, -1 for a failed update, 0 for success.
 */
package com.callerio.jeb.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class Launcher {
    /**
     * Always ends the JVM, so callers never continue past an invalid argument.
     */
    public static void usage() {
        System.out.println("JEB Installer Utility - Sample Labs");
        System.out.println("Usage:");
        System.out.println("  java -jar jebi.jar <mode> [-- JEB_options]");
        System.out.println("Modes:");
        System.out.println("  --di  : install client dependencies");
        System.out.println("  --up  : install software updates");
        System.exit(-2);
    }

    public static void main(String[] argv) {
        if(argv.length <= 0) {
            usage();
        }

        String prgdir = null;
        int mode = -1;
        int jebOptPos = -1;
        int requestedSpVersion = 0;
        boolean forceReinstall = false;
        boolean doNotCheckHash = false;
        boolean bypassCache = false;

        int i = 0;
        // Later flags override earlier ones, so the last --di or --up decides the mode; i tracks
        // the argument index so jebOptPos can point just past --.
        for(String arg: argv) {
            if(arg.equals("--di")) {
                mode = 0;
            }
            else if(arg.equals("--up")) {
                mode = 1;
            }
            else if(arg.startsWith("--prgdir=")) {
                prgdir = arg.substring("--prgdir=".length());
            }
            else if(arg.startsWith("--requested-version=")) {
                try {
                    requestedSpVersion = Integer.parseInt(arg.substring("--requested-version=".length()));
                }
                catch(NumberFormatException e) {
                    System.out.format("Error: illegal version parameter\n");
                    System.exit(-2);
                }
            }
            else if(arg.equals("--force-reinstall")) {
                forceReinstall = true;
            }
            else if(arg.equals("--no-validation")) {
                doNotCheckHash = true;
            }
            else if(arg.equals("--no-cache")) {
                bypassCache = true;
            }
            else if(arg.equals("--")) {
                jebOptPos = i + 1;
                break;
            }
            else {
                System.out.format("Error: invalid argument: \"%s\"\n", arg);
                usage();
            }
            i++;
        }

        if(mode < 0) {
            System.out.format("Error: invalid mode: %d\n", mode);
            usage();
        }

        if(prgdir == null) {
            prgdir = Util.getCurrentJarDirectory();
            if(prgdir == null) {
                System.exit(0);
            }
        }
        String basedir = new File(prgdir).getParent();

        boolean execJebHeadless = false;
        // Only the first argument after -- is inspected: -c marks a headless run, e.g. --di -- -c
        // performs no dependency install.
        if(jebOptPos >= 0) {
            int pos = jebOptPos;
            if(pos >= argv.length) {
                pos = -1;
            }
            if(pos >= 0 && argv[pos].equals("-c")) {
                execJebHeadless = true;
            }
        }

        if(!warnJavaVersion()) {
            System.exit(-3);
        }

        // Dependency mode returns normally when skipped; otherwise DependencyInstaller.start exits
        // itself.
        if(mode == 0) {
            // dependency installer
            if(!execJebHeadless) {
                DependencyInstaller.start(prgdir, requestedSpVersion, forceReinstall, doNotCheckHash, bypassCache);
            }
        }
        else if(mode == 1) {
            // updater
            Updater updater = new Updater(basedir, prgdir);
            updater.setHeadless(execJebHeadless);
            if(!updater.start()) {
                System.exit(-1);
            }
            System.exit(0);
        }
    }

    /**
     * Version strings starting with 1.8 or 8. pass silently, as does a missing property; any other
     * version prompts, and only an empty line (just Enter) continues, while typed text or end of
     * input aborts.
     */
    private static boolean warnJavaVersion() {
        // we should warn if a non-Java 8 VM is being used
        String javaver = System.getProperty("java.version");
        if(javaver != null && !javaver.startsWith("1.8") && !javaver.startsWith("8.")) {
            System.out.format("The JEB UI client requires Java 8 to operate properly! (You are currently using version %s)\n",
                    javaver);
            System.out.print("Press Enter to proceed... ");
            String line = readInputLine();
            return line != null && line.trim().isEmpty();
        }
        return true;
    }

    private static String readInputLine() {
        // Wraps standard input with the platform charset; a read error is reported as null, which
        // the caller treats as declining.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
        try {
            return br.readLine();
        }
        catch(IOException e) {
            return null;
        }
    }
}
