// Stand-in for the engine's property manager: values kept in a properties file, written on every
// change, so that they survive a restart.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class FilePropertyManager implements IPropertyManager {
    private final File file;
    private final Properties props = new Properties();

    public FilePropertyManager(File file) {
        this.file = file;
        if(file.isFile()) {
            try(InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            catch(IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(props.getProperty(name));
    }

    @Override
    public int getInteger(String name) {
        try {
            return Integer.parseInt(props.getProperty(name, "0"));
        }
        catch(NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getString(String name) {
        return props.getProperty(name, "");
    }

    @Override
    public void setBoolean(String name, boolean value) {
        setString(name, Boolean.toString(value));
    }

    @Override
    public void setInteger(String name, int value) {
        setString(name, Integer.toString(value));
    }

    @Override
    public synchronized void setString(String name, String value) {
        props.setProperty(name, value == null ? "" : value);
        File dir = file.getAbsoluteFile().getParentFile();
        if(dir != null) {
            dir.mkdirs();
        }
        try(OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
        catch(IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
