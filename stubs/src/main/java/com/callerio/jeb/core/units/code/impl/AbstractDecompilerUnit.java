// Stand-in for the analysis engine: what the decompilers share: the code unit they decompile, of
// which they are a child, and their settings.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.output.impl.UnitFormatter;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.properties.impl.PropertyManager;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.impl.AbstractUnit;

public abstract class AbstractDecompilerUnit extends AbstractUnit implements IDecompilerUnit {
    private final ICodeUnit code;
    private final PropertyManager propertyManager = new PropertyManager();

    protected <T extends AbstractUnit & ICodeUnit> AbstractDecompilerUnit(String name, T code) {
        super(name, code, code);
        this.code = code;
    }

    @Override
    protected boolean processInternal() {
        return true;
    }

    @Override
    protected void addPresentations(UnitFormatter formatter) {
    }

    @Override
    public ICodeUnit getCodeUnit() {
        return code;
    }

    @Override
    public IPropertyManager getPropertyManager() {
        return propertyManager;
    }
}
