// Stand-in for the analysis engine: what the decompilers share: the code unit they decompile, of
// which they are a child, and their settings.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.output.impl.UnitFormatter;
import com.callerio.jeb.core.properties.IPropertyDefinitionManager;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.properties.impl.PropertyDefinitionManager;
import com.callerio.jeb.core.properties.impl.PropertyManager;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.impl.AbstractUnit;

import java.util.Map;
import java.util.function.Supplier;

public abstract class AbstractDecompilerUnit extends AbstractUnit implements IDecompilerUnit {
    private final ICodeUnit code;
    /** The namespace of the decompiler's settings, under an engine's root namespace. */
    protected final PropertyDefinitionManager pdm;
    private final PropertyManager propertyManager;

    protected <T extends AbstractUnit & ICodeUnit> AbstractDecompilerUnit(String name, T code, String namespace,
            String description) {
        super(name, code, code);
        this.code = code;
        pdm = new PropertyDefinitionManager(new PropertyDefinitionManager(), namespace, description, 0);
        propertyManager = new PropertyManager(pdm.getParent());
    }

    @Override
    protected boolean processInternal() {
        return true;
    }

    @Override
    protected void addPresentations(UnitFormatter formatter) {
    }

    /** The source unit kept under the key, made and added as a child first if there is none. */
    protected <K, S extends AbstractUnit> S addSource(Map<K, S> sources, K key, Supplier<S> factory) {
        S src;
        synchronized(sources) {
            src = sources.computeIfAbsent(key, k -> factory.get());
        }
        if(!src.isProcessed()) {
            addChild(src);
            src.process();
        }
        return src;
    }

    @Override
    public ICodeUnit getCodeUnit() {
        return code;
    }

    @Override
    public IPropertyManager getPropertyManager() {
        return propertyManager;
    }

    @Override
    public IPropertyDefinitionManager getPropertyDefinitionManager() {
        return pdm;
    }
}
