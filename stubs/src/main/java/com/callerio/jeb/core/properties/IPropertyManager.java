// Stand-in for the engine's property manager interface: the members the client calls.
package com.callerio.jeb.core.properties;

import com.callerio.jeb.core.properties.impl.PropertyChangeObject;

/**
 * Properties are named by their namespace and their name: ".region.Name" (see
 * {@link IPropertyDefinitionManager#getNamespace()}). A defined property has its definition's type
 * and default; an undefined one holds any text.
 */
public interface IPropertyManager {
    boolean getBoolean(String name);

    int getInteger(String name);

    String getString(String name);

    void setBoolean(String name, boolean value);

    void setInteger(String name, int value);

    void setString(String name, String value);

    /** The root of the namespaces whose properties this manager holds. */
    IPropertyDefinitionManager getPropertyDefinitionManager();

    /** The value set, else the definition's default; null if there is neither. */
    Object getValue(String name);

    /**
     * The stand-in's managers have no parents: level and inherit change nothing.
     * 
     * @param level how many parent managers to look in for a value not set here
     * @param inherit whether to look in the parent managers at all
     * @param useDefault whether to fall back to the definition's default
     */
    Object getValue(String name, int level, boolean inherit, boolean useDefault);

    /**
     * Set a value (null: remove it).
     * 
     * @return false if the definition's type does not allow the value, which is then not set
     */
    boolean setValue(String name, Object value);

    /** The value as {@link #getValue(String)} gives it, cast to the type: null when none. */
    Boolean getBooleanUnsafe(String name);

    Integer getIntegerUnsafe(String name);

    String getStringUnsafe(String name);

    /**
     * Record a change in a change object, to be committed later.
     * 
     * @return false if the definition's type does not allow the value, which is then not recorded
     */
    boolean setBoolean(String name, boolean value, PropertyChangeObject co);

    boolean setInteger(String name, int value, PropertyChangeObject co);

    boolean setString(String name, String value, PropertyChangeObject co);
}
