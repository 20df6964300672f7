// Stand-in for the analysis engine: a method of the code unit.
package com.callerio.jeb.core.units.code.android.dex;

import com.callerio.jeb.core.units.code.ICodeMethod;

public interface IDexMethod extends ICodeMethod {
    /** Renames the item; its signature, which is its address, stays. */
    void setName(String name);
}
