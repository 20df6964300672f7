/*
 * Finds the folder that holds the jar this class was loaded from.
 */
package com.callerio.jeb.installer;

import java.io.File;

public class Util {

    /**
     * Obtain the path of the container folder (the jar file). Must be jar file,
     * folders are not supported.
     * 
     * @return
     */
    public static String getCurrentJarDirectory() {
        try {
            File prg = new File(Util.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Returns null when classes come from a directory or other non-jar location, and on
            // any exception.
            if(!prg.isFile() || !prg.getName().endsWith(".jar"))
                return null;
            return prg.getParent();
        }
        catch(Exception e) {
            return null;
        }
    }
}
