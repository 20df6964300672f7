/*
 * Keeps the lines of jeb.ini in memory and lets callers register launcher arguments that carry a
 * run counter. Each registered argument is stored with a marker line "#JEB/RC<n>" directly above
 * it. decrementValue lowers that counter and drops both lines once it reaches zero. Edits stay in
 * the list until update() rewrites the file, so callers construct, edit and then call update().
 * The static start() instead resolves the install layout and ends the process.
 */
package com.callerio.jeb.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * JEB-specific class to manipulate {@code jeb.ini} ("dependencies persistence").
 *
 */
public class DependencyInstaller {

    /**
     * Every path ends the JVM: exit 0 when the jar directory or its parent is unknown, -1 when the
     * support package install reports failure, and 0 otherwise.
     */
    public static void start() {
        final String prgdir = Util.getCurrentJarDirectory();
        if(prgdir == null)
            System.exit(0);

        final String installdir = new File(prgdir).getParent();
        if(installdir == null)
            System.exit(0);

        if(!new LibraryInstaller(installdir, prgdir).installSupportPackage())
            System.exit(-1);
        System.exit(0);
    }

    private File iniFile;
    private List<String> lines;


    /**
     * Create a jeb.ini manager for the given directory.
     * 
     * @param workdir String installation directory.
     * @throws IOException in case of errors.
     */
    public DependencyInstaller(String workdir) throws IOException {
        String filename = "jeb.ini";

        // On OSX32 or OSX64 the file is looked up inside the jeb.app bundle under Contents/MacOS
        // rather than directly in workdir.
        OSType type = OSType.determine();
        boolean isOsx = type == OSType.OSX32 || type == OSType.OSX64;
        if(isOsx) {
            filename = "jeb.app/Contents/MacOS/" + filename;
        }

        this.iniFile = new File(workdir, filename);
        // Creating an empty file when none exists lets the read below succeed and start from an
        // empty line list.
        this.iniFile.createNewFile();

        try(FileInputStream inputStream = new FileInputStream(this.iniFile)) {
            this.lines = readLines(inputStream, Charset.forName("UTF-8"));
        }
    }

    /**
     * Add an argument-value pair.
     * 
     * @param argument
     *            String The argument (e.g. -something).
     * @param maxRuns
     *            int not used; the value is registered with a run count of 1.
     *            Any time the persistence object is updated, the value is made
     *            available in the system, that is, written into jeb.ini.
     * @return true if value has been added, false otherwise.
     */
    public boolean addValue(String argument, int maxRuns) {
        if(hasValue(argument)) {
            return false;
        }

        // Both inserts go to index 0, so the argument is pushed down by the marker inserted after
        // it, which leaves "#JEB/RC1" directly above it at the top of the file.
        lines.add(0, argument);
        lines.add(0, "#JEB/RC" + 1);
        return true;
    }

    /**
     * Remove an argument from the persistence object.
     * 
     * <p>
     * The corresponding line in jeb.ini is not removed unless the counter value
     * reaches 0.
     * 
     * @param argument
     *            the argument to unregister.
     * 
     */
    public void decrementValue(String argument) {
        // i becomes the index of the first line whose trimmed text equals the argument; with no
        // match it ends equal to lines.size() and nothing changes.
        int i = 0;
        for(Iterator<String> it = this.lines.iterator(); it.hasNext(); ) {
            String line = it.next();
            String s = line.trim();
            if(s.equals(argument)) {
                break;
            }
            i++;
        }

        if(i < this.lines.size()) {
            // The counter must sit on the line just above the argument; an argument on the first
            // line or below a non-marker line yields -1 and is left alone. Example: ["#JEB/RC1",
            // "-x"] gives i = 1, the count drops from 1 to 0 and both lines go; "#JEB/RC3" would
            // instead become "#JEB/RC2".
            int runcount = (i == 0 ? -1 : extractRunCount(this.lines.get(i - 1)));
            if(runcount >= 0) {
                runcount--;
                if(runcount <= 0) {
                    // Removing the marker first shifts the argument up by one, which is why i is
                    // decremented before the second removal.
                    this.lines.remove(i - 1);
                    i--;
                    this.lines.remove(i);
                }
                else {
                    this.lines.set(i - 1, "#JEB/RC" + runcount);
                }
            }
        }
    }

    /**
     * Tell whether the specified value has been registered in this persistence
     * object.
     * 
     * @param value
     *            the value argument to look for.
     * @return true if that value has been added, false otherwise.
     */
    public boolean hasValue(String value) {
        for(Iterator<String> it = this.lines.iterator(); it.hasNext(); ) {
            String line = it.next();
            String s = line.trim();
            if(s.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives 4 for "  #JEB/RC4 " and -1 when the prefix is missing or the rest is not an integer,
     * as in a bare "#JEB/RC".
     */
    private static int extractRunCount(String line) {
        line = line.trim();
        if(!line.startsWith("#JEB/RC")) {
            return -1;
        }
        try {
            return Integer.parseInt(line.substring("#JEB/RC".length()));
        }
        catch(NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Write the in-memory file changes to the jeb.ini file.
     */
    public void update() throws IOException {
        // Opening the stream truncates the file, so the list written here becomes its whole new
        // content.
        try(FileOutputStream outputStream = new FileOutputStream(this.iniFile)) {
            writeLines(outputStream, this.lines, Charset.forName("UTF-8"));
        }
    }

}
