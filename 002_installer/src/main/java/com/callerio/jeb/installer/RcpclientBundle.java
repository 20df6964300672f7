/*
 * Maps a bundle version to its jar file name, made of NAME, an underscore and ".jar", and parses
 * such names back.
 */
package com.callerio.jeb.installer;

public class RcpclientBundle {
    public static final String NAME = "com.callerio.jeb.rcpclient";

    public static String filenameFromVersion(Version version) {
        if(version == null)
            return null;
        return String.format("%s_%s.jar", NAME, version);
    }

    public static Version versionFromFilename(String filename) {
        if(!filename.startsWith(NAME + "_") || !filename.endsWith(".jar"))
            return null;
        // Cuts NAME plus the underscore from the front and the four characters of ".jar" from the
        // end; filename must not be null.
        String s = filename.substring(NAME.length() + 1, filename.length() - 4);
        return Version.parseFromString(s);
    }
}
