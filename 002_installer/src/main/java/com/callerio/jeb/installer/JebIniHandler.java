/*
 * Edits the launcher options file in the program directory (inside the app bundle on macOS) as an
 * in-memory list of lines that update() writes back. Two layouts share the list: standalone
 * values, optionally preceded by a run-count line made of the marker and a number, and argument
 * lines immediately followed by their value line. New entries are always inserted at the top, and
 * all lookups compare trimmed lines and act on the first match.
 */
package com.callerio.jeb.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Manages a modifiable jeb.ini file: unique values (with optional run counts) and argument/value
 * pairs.
 */
@Deprecated
public class JebIniHandler {
    private static final String runCountMarker = "#JEB/RC";

    private File f;
    private List<String> lines;

    public JebIniHandler(String prgdir) throws IOException {
        String name = "jeb.ini";
        if(OSType.determine().isMac()) {
            name = "jeb.app/Contents/MacOS/" + name;
        }

        f = new File(prgdir, name);
        // A missing file is created empty, so it reads as no lines.
        f.createNewFile();  // create if missing, no overwrite otherwise

        try(FileInputStream in = new FileInputStream(f)) {
            lines = IO.readLines(in, Charset.forName("UTF-8"));
        }
    }


    /****************************************************************************
     * Command line arguments management
     */

    /*
     * Values
     */

    /**
     * Insert a plugin option or a command-line argument whose value has to
     * be unique.
     */
    public void addValue(String value) {
        addValue(value, -1);
    }

    /**
     * Insert a plugin option or a command-line argument whose value has to
     * be unique. A run count can be passed in order to temporarily
     * add such option/argument for an upcoming number of future runs.
     * 
     * @param value
     * @param runCount Number of consecutive calls on which the value must be present. After such number is reached,
     * the entry is removed in the next call to {@link #decrementValue(String)}.
     * A negative value can be passed to ensure the entry is always present.
     * @return true if the value was added, false if it was already present
     */
    public boolean addValue(String value, int runCount) {
        if(hasValue(value)) {
            return false;
        }

        // Inserting the value and then the marker at index 0 leaves the marker directly above the
        // value, e.g. addValue("x", 2) yields #JEB/RC2 then x at the top.
        lines.add(0, value);
        if(runCount >= 0) {
            lines.add(0, runCountMarker + runCount);
        }

        return true;
    }

    /**
     * Remove a command-line argument value.
     */
    public void removeValue(String value) {
        updateValue(value, false);
    }

    /**
     * Decrement a counter associated with a value entry; the value may be
     * removed if it has an explicit "Run Count", see 
     * {@link #addValue(String, int)} - in the latter case, the value entry is not removed
     * until the counter has reached 0.
     */
    public void decrementValue(String value) {
        updateValue(value, true);
    }

    /**
     * Finds the first line equal to value and reads a run count from the line above it, -1 when
     * there is none. Removal drops the marker line too; decrementing only touches counted values:
     * #JEB/RC2 becomes #JEB/RC1, and a count that drops to 0 or below removes both lines, so a
     * count of 0 disappears on the first decrement. Returns false only when the value is absent.
     */
    private boolean updateValue(String value, boolean decrement) {
        int i = 0;
        for(String line: lines) {
            line = line.trim();
            if(line.equals(value)) {
                break;
            }
            i++;
        }
        if(i >= lines.size()) {
            return false;
        }

        int cnt = i == 0 ? -1 : extractRunCount(lines.get(i - 1));
        if(!decrement) {
            if(cnt >= 0) {
                // Pre-decrementing moves i onto the marker; removing it shifts the value back to
                // index i for the next removal.
                lines.remove(--i);
            }
            lines.remove(i);
            return true;
        }

        if(cnt >= 0) {
            if(--cnt <= 0) {
                lines.remove(--i);
                lines.remove(i);
            }
            else {
                lines.set(i - 1, runCountMarker + cnt);
            }
        }
        return true;
    }


    /**
     * Returns -1 for a value with no run count, 0 when the value is absent, otherwise the stored
     * count.
     */
    public int getValueRunCount(String value) {
        int i = 0;
        for(String line: lines) {
            line = line.trim();
            if(line.equals(value)) {
                return i == 0 ? -1 : extractRunCount(lines.get(i - 1));
            }
            i++;
        }
        return 0;
    }

    public boolean hasValue(String value) {
        for(String line: lines) {
            line = line.trim();
            if(line.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any line without the marker, or with a non-numeric suffix, yields -1, which callers treat as
     * no run count.
     */
    private int extractRunCount(String s) {
        s = s.trim();
        if(!s.startsWith(runCountMarker)) {
            return -1;
        }

        try {
            return Integer.parseInt(s.substring(runCountMarker.length()));
        }
        catch(NumberFormatException e) {
            return -1;
        }
    }

    /*
     * Arguments
     */

    private int getArgumentLineIndex(String arg) {
        // A match on the last line is ignored because no value line follows it.
        int i = 0;
        for(String line: lines) {
            line = line.trim();
            if(line.equals(arg) && i + 1 < lines.size()) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public boolean hasArgument(String arg) {
        return getArgumentLineIndex(arg) >= 0;
    }

    public String getArgument(String arg) {
        int i = getArgumentLineIndex(arg);
        if(i < 0) {
            return null;
        }

        return lines.get(i + 1).trim();
    }

    public boolean removeArgument(String arg) {
        int i = getArgumentLineIndex(arg);
        if(i < 0) {
            return false;
        }

        // The second removal at the same index takes the value line that shifted up.
        lines.remove(i);
        lines.remove(i);
        return true;
    }

    public void setArgument(String arg, String value) {
        int i = getArgumentLineIndex(arg);
        if(i < 0) {
            lines.add(0, arg);
            lines.add(1, value);
        }
        else {
            lines.set(i + 1, value);
        }
    }

    public void update() throws IOException {
        try(FileOutputStream out = new FileOutputStream(f)) {
            IO.writeLines(out, lines, Charset.forName("UTF-8"));
        }
    }
}
