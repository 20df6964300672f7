// Stand-in for the analysis engine: a method of the code unit.
package com.callerio.jeb.core.units.code.android.dex;

import com.callerio.jeb.core.units.code.ICodeMethod;

public interface IDexMethod extends ICodeMethod {
}
