// Stand-in for the engine's property manager: values kept in memory.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyManager;

import java.util.Properties;

public class PropertyManager implements IPropertyManager {
    protected final Properties props = new Properties();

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
    public void setString(String name, String value) {
        props.setProperty(name, value == null ? "" : value);
    }
}
