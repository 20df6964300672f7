// Stand-in for the analysis engine: a field of the code unit.
package com.callerio.jeb.core.units.code.android.dex;

import com.callerio.jeb.core.units.code.ICodeField;

public interface IDexField extends ICodeField {
    /** Renames the item; its signature, which is its address, stays. */
    void setName(String name);
}
