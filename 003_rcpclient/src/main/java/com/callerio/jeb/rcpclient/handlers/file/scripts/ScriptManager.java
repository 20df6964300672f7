/*
 * Finds Python script files under a folder and runs them with Jython. getEntries builds a list of
 * ScriptEntry objects by a recursive walk and caches it. execute evaluates one file in a new
 * interpreter, makes an instance of the class named after the file, and calls its run method with
 * the client context.
 */
package com.callerio.jeb.rcpclient.handlers.file.scripts;

import com.callerio.jeb.client.api.IGraphicalClientContext;
import com.callerio.jeb.client.api.IScript;
import com.callerio.jeb.client.script.ScriptUtil;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.io.IO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * The Python scripts of a folder, and their execution by Jython. A script file holds a class
 * named like the file that implements {@link IScript}.
 */
public class ScriptManager {
    static {
        // no cache of the Java packages on disk: the classes are looked up when a script imports them
        Properties props = new Properties();
        props.setProperty("python.cachedir.skip", "true");
        // Runs once, when the class is first used, so every interpreter made in execute finds it
        // done; the JVM's system properties are passed with this setting.
        PythonInterpreter.initialize(System.getProperties(), props, new String[0]);
    }

    private File folder;
    /**
     * Cache of the last folder walk: null until getEntries first runs, and replaced on each call
     * that does not use the cache.
     */
    private List<ScriptEntry> entries;

    public ScriptManager(File folder) {
        this.folder = folder;
    }

    /**
     * @param useCache true to get the scripts found by the last search of the folder, if any,
     *            rather than search it again
     * @param shortcutOnly true to get only the scripts that have a shortcut
     * @return a new list of the scripts: the .py files of the folder and its sub-folders
     */
    public List<ScriptEntry> getEntries(boolean useCache, boolean shortcutOnly) {
        if(!useCache || entries == null) {
            entries = new ArrayList<>();
            collect(folder, entries);
        }
        // A new list is returned each time, so callers can change it without touching the cache;
        // the entries in it are shared.
        List<ScriptEntry> r = new ArrayList<>();
        for(ScriptEntry e : entries) {
            // When shortcutOnly is set, a blank or missing shortcut excludes the script.
            if(!shortcutOnly || !Strings.isBlank(e.getMetadata().getShortcutString())) {
                r.add(e);
            }
        }
        return r;
    }

    private static void collect(File dir, List<ScriptEntry> list) {
        // The walk goes depth-first, with files in the order IO.listFiles gives them.
        for(File f : IO.listFiles(dir.getPath())) {
            if(f.isDirectory()) {
                collect(f, list);
            }
            else if(f.getName().endsWith(".py")) {
                list.add(new ScriptEntry(f));
            }
        }
    }

    /**
     * Runs a script file: creates an instance of its class and calls its run method with the
     * context.
     *
     * @throws org.python.core.PyException on an error of the script
     * @throws IllegalArgumentException if the file holds no script class
     */
    public void execute(IGraphicalClientContext ctx, File file) {
        String classname = ScriptUtil.filenameToClassname(file.getName());
        if(classname == null) {
            throw new IllegalArgumentException("Illegal script name: " + file.getName());
        }
        // Each run gets its own interpreter, closed when the block ends, even on an exception.
        try(PythonInterpreter interp = new PythonInterpreter()) {
            interp.execfile(file.getPath());
            PyObject cls = interp.get(classname);
            // Calling the Python class makes the instance. __tojava__ gives Py.NoConversion when
            // the instance cannot be used as an IScript, and that case is handled like a missing
            // class.
            PyObject instance = cls == null ? null : cls.__call__();
            Object script = instance == null ? null : instance.__tojava__(IScript.class);
            if(script == null || script == Py.NoConversion) {
                throw new IllegalArgumentException(
                        Strings.ff("%s holds no class %s implementing IScript", file, classname));
            }
            // called as a Python method: through the Java interface, Jython would end the client on
            // the script's SystemExit, which is raised here as any other script error
            instance.invoke("run", Py.java2py(ctx));
        }
    }
}
