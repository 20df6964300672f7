// Stand-in for the analysis engine: what the decompilers' source units share: each is a child of
// its decompiler, shows its source as one document, and has the decompiled code unit's addresses
// and items.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.output.impl.UnitFormatter;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.code.ISourceUnit;
import com.callerio.jeb.core.units.impl.AbstractInteractiveUnit;

import java.util.List;
import java.util.function.Predicate;

public abstract class AbstractSourceUnit extends AbstractInteractiveUnit implements ISourceUnit {
    private final AbstractDecompilerUnit decompiler;
    private final ICodeUnit code;

    protected AbstractSourceUnit(String name, AbstractDecompilerUnit decompiler) {
        super(name, decompiler, decompiler);
        this.decompiler = decompiler;
        this.code = decompiler.getCodeUnit();
    }

    /** Whether the source shows the item at that address. */
    protected abstract boolean shows(String address);

    @Override
    protected boolean processInternal() {
        return true;
    }

    @Override
    public IDecompilerUnit getDecompiler() {
        return decompiler;
    }

    @Override
    protected void addPresentations(UnitFormatter formatter) {
        formatter.add("Source", this::getSourceDocument);
    }

    @Override
    public String getAddressOfItem(long itemId) {
        return code.getAddressOfItem(itemId);
    }


    @Override
    public List<String> getWellKnownAddresses(int max, Predicate<String> filter) {
        Predicate<String> shown = this::shows;
        return code.getWellKnownAddresses(max, filter == null ? shown : shown.and(filter));
    }

    @Override
    public String getAddressLabel(String address) {
        return code.getAddressLabel(address);
    }
}
