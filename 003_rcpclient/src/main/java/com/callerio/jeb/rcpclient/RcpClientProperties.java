package com.callerio.jeb.rcpclient;

import com.callerio.jeb.core.properties.IPropertyManager;

/**
 * The client's UI settings, kept in its property manager.
 */
public class RcpClientProperties {
    private final IPropertyManager pm;

    public RcpClientProperties(IPropertyManager pm) {
        this.pm = pm;
    }

    public boolean getAutoDecompileCode() {
        return pm.getBoolean(".ui.AutoDecompileCode");
    }

    public void setAutoDecompileCode(boolean enabled) {
        pm.setBoolean(".ui.AutoDecompileCode", enabled);
    }
}
