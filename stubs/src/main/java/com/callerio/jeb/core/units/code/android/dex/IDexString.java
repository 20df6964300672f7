// Stand-in for the analysis engine: a constant string of the code unit.
package com.callerio.jeb.core.units.code.android.dex;

import com.callerio.jeb.core.units.code.ICodeString;

public interface IDexString extends ICodeString {
    /**
     * Whether the code loads the string as a value (true), or the string is only a field's
     * constant value (false).
     */
    Boolean getHintUsedAsImmediate();
}
