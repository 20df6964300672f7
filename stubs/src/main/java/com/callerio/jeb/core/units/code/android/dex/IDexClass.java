// Stand-in for the analysis engine: a class of the code unit.
package com.callerio.jeb.core.units.code.android.dex;

import com.callerio.jeb.core.units.code.ICodeClass;

import java.util.List;

public interface IDexClass extends ICodeClass {
    @Override
    List<? extends IDexMethod> getMethods();

    @Override
    List<? extends IDexField> getFields();

    /** Renames the item; its signature, which is its address, stays. */
    void setName(String name);
}
