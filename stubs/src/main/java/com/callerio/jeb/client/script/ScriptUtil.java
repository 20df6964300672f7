// Stand-in for the client library: script helpers. A script file holds a class named like the
// file.
package com.callerio.jeb.client.script;

public class ScriptUtil {
    /**
     * The name of the class that a script file holds: "Hello.py" and "/a/b/Hello.py" give "Hello";
     * null if the file name is no legal class name ("my script.py", "1st.py").
     */
    public static String filenameToClassname(String filename) {
        String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        if(name.endsWith(".py")) {
            name = name.substring(0, name.length() - 3);
        }
        return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : null;
    }
}
