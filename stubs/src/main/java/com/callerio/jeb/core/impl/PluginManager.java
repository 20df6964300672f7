// Stand-in for the analysis engine: finds the plugins in the jars of the engine's plugins folder.
package com.callerio.jeb.core.impl;

import com.callerio.jeb.core.IPlugin;
import com.callerio.jeb.core.IPluginFileEntry;
import com.callerio.jeb.core.IPluginManager;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.util.io.IO;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class PluginManager implements IPluginManager {
    private static final ILogger logger = GlobalLog.getLogger(PluginManager.class);

    private final IPropertyManager settings;

    PluginManager(IPropertyManager settings) {
        this.settings = settings;
    }

    /** The jars are read on each call, in the order of their names. */
    @Override
    public List<IPluginFileEntry<IPlugin>> getPluginEntries(Class<? extends IPlugin> type) {
        List<IPluginFileEntry<IPlugin>> r = new ArrayList<>();
        for(File jar : IO.listFiles(settings.getString(".PluginsFolder"))) {
            if(!jar.getName().endsWith(".jar")) {
                continue;
            }
            try(JarFile jf = new JarFile(jar)) {
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, IPlugin.class.getClassLoader());
                for(Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    if(name.endsWith(".class")) {
                        IPlugin plugin = instantiate(loader, name.substring(0, name.length() - 6).replace('/', '.'), type);
                        if(plugin != null) {
                            r.add(new Entry(plugin, jar));
                        }
                    }
                }
            }
            catch(IOException e) {
                logger.catching(e, "Cannot read the plugin jar " + jar);
            }
        }
        return r;
    }

    /** An instance of the class if it is a concrete class of the type, else null. */
    private static IPlugin instantiate(ClassLoader loader, String className, Class<? extends IPlugin> type) {
        try {
            Class<?> c = Class.forName(className, false, loader);
            if(!type.isAssignableFrom(c) || c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
                return null;
            }
            return (IPlugin)c.getDeclaredConstructor().newInstance();
        }
        catch(ReflectiveOperationException | LinkageError e) {
            logger.catching(e, "Cannot load the plugin class " + className);
            return null;
        }
    }

    static class Entry implements IPluginFileEntry<IPlugin> {
        private final IPlugin plugin;
        private final File file;

        Entry(IPlugin plugin, File file) {
            this.plugin = plugin;
            this.file = file;
        }

        @Override
        public IPlugin getPluginObject() {
            return plugin;
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public boolean isScriptPlugin() {
            return false;
        }
    }
}
