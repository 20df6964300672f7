// Stand-in for the engine's library: script file helpers.
package com.callerio.jeb.client.script;

public class ScriptUtil {
    /**
     * The class name a Python script file must define: its name without the ".py" extension,
     * e.g. "MyScript.py" gives "MyScript".
     * 
     * @return the name, or null if the file name does not end in ".py" or its base name is not a
     *         valid Python identifier
     */
    public static String filenameToClassname(String filename) {
        if(filename == null || !filename.endsWith(".py")) {
            return null;
        }
        String name = filename.substring(0, filename.length() - 3);
        if(name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
            return null;
        }
        for(int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if(!Character.isLetterOrDigit(c) && c != '_') {
                return null;
            }
        }
        return name;
    }
}
