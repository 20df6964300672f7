// Stand-in for the analysis engine: a property manager kept in memory. It reads and writes the
// values through its definition manager: each defined property has its definition's type, default
// and allowed values.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyDefinition;
import com.callerio.jeb.core.properties.IPropertyDefinitionManager;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.properties.IPropertyTypeBoolean;
import com.callerio.jeb.core.properties.IPropertyTypeInteger;

import java.util.Properties;

public class PropertyManager implements IPropertyManager {
    private final IPropertyDefinitionManager pdm;
    /** The values set, as texts. */
    protected final Properties values = new Properties();

    public PropertyManager(IPropertyDefinitionManager pdm) {
        this.pdm = pdm;
    }

    /** Called after each change of a value. */
    protected void changed() {
    }

    @Override
    public IPropertyDefinitionManager getPropertyDefinitionManager() {
        return pdm;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, 0, true, true);
    }

    @Override
    public Object getValue(String name, int level, boolean inherit, boolean useDefault) {
        IPropertyDefinition def = PropertyUtil.getDefinition(pdm, name);
        String s = values.getProperty(name);
        if(def == null) {
            return s;
        }
        if(s == null) {
            return useDefault ? def.getType().getDefault() : null;
        }
        if(def.getType() instanceof IPropertyTypeBoolean) {
            return Boolean.valueOf(s);
        }
        if(def.getType() instanceof IPropertyTypeInteger) {
            return Integer.valueOf(s);
        }
        return s;
    }

    private boolean isAllowed(String name, Object value) {
        IPropertyDefinition def = PropertyUtil.getDefinition(pdm, name);
        return def == null || value == null || def.getType().validate(value);
    }

    @Override
    public synchronized boolean setValue(String name, Object value) {
        if(!isAllowed(name, value)) {
            return false;
        }
        if(value == null) {
            values.remove(name);
        }
        else {
            values.setProperty(name, value.toString());
        }
        changed();
        return true;
    }

    @Override
    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(String.valueOf(getValue(name)));
    }

    @Override
    public int getInteger(String name) {
        try {
            return Integer.parseInt(String.valueOf(getValue(name)));
        }
        catch(NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getString(String name) {
        Object v = getValue(name);
        return v == null ? "" : v.toString();
    }

    @Override
    public void setBoolean(String name, boolean value) {
        setValue(name, value);
    }

    @Override
    public void setInteger(String name, int value) {
        setValue(name, value);
    }

    @Override
    public void setString(String name, String value) {
        setValue(name, value);
    }

    @Override
    public Boolean getBooleanUnsafe(String name) {
        return (Boolean)getValue(name);
    }

    @Override
    public Integer getIntegerUnsafe(String name) {
        return (Integer)getValue(name);
    }

    @Override
    public String getStringUnsafe(String name) {
        return (String)getValue(name);
    }

    private boolean record(String name, Object value, PropertyChangeObject co) {
        if(!isAllowed(name, value)) {
            return false;
        }
        co.add(this, name, value);
        return true;
    }

    @Override
    public boolean setBoolean(String name, boolean value, PropertyChangeObject co) {
        return record(name, value, co);
    }

    @Override
    public boolean setInteger(String name, int value, PropertyChangeObject co) {
        return record(name, value, co);
    }

    @Override
    public boolean setString(String name, String value, PropertyChangeObject co) {
        return record(name, value, co);
    }
}
