/*
 * Reads a script file once, when the entry is built, and keeps the key-value pairs of its header
 * comments. Lines are trimmed first. A line starting with #? and holding '=' gives a key and a
 * value; other comment lines and blank lines are skipped, and the first other line ends the scan.
 */
package com.callerio.jeb.rcpclient.handlers.file.scripts;

import com.callerio.jeb.core.Version;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.io.IO;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A script file, with the metadata of its header: its first lines, comments such as
 * {@code #?description=Lists the classes}, up to the first line of code.
 */
public class ScriptEntry {
    /**
     * What the header says of the script; null for what it does not say.
     */
    public static class Metadata {
        /**
         * Filled only by the ScriptEntry constructor; a repeated key keeps its last value.
         */
        private Map<String, String> values = new HashMap<>();

        public String getDescription() {
            return values.get("description");
        }

        public String getShortcutString() {
            return values.get("shortcut");
        }

        public String getAuthor() {
            return values.get("author");
        }

        public Version getVersion() {
            // The version text is parsed again on every call.
            return Version.parse(values.get("version"));
        }
    }

    private File file;
    private Metadata metadata = new Metadata();

    /**
     * Reads the file's header; a file that cannot be read has no metadata.
     */
    public ScriptEntry(File file) {
        this.file = file;
        try {
            for(String line : Strings.splitLines(Strings.decodeLocal(IO.readFile(file)))) {
                line = line.trim();
                // Example: "#?shortcut = Ctrl+1" stores the key shortcut with the value Ctrl+1.
                // The split is at the first '=', so a value may itself contain '='.
                if(line.startsWith("#?") && line.indexOf('=') > 0) {
                    int i = line.indexOf('=');
                    metadata.values.put(line.substring(2, i).trim(), line.substring(i + 1).trim());
                }
                else if(!line.isEmpty() && !line.startsWith("#")) {
                    break;
                }
            }
        }
        catch(IOException e) {
            // no metadata
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * @return the file's name
     */
    public String getName() {
        return file.getName();
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
