// Stand-in for the engine's property manager interface: the members the client calls.
package com.callerio.jeb.core.properties;

public interface IPropertyManager {
    boolean getBoolean(String name);

    int getInteger(String name);

    String getString(String name);

    void setBoolean(String name, boolean value);

    void setInteger(String name, int value);

    void setString(String name, String value);
}
