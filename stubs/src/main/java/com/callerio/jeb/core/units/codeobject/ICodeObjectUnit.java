// Stand-in for the analysis engine: a unit of native code object (none is made in this stand-in).
package com.callerio.jeb.core.units.codeobject;

import com.callerio.jeb.core.units.IUnit;

public interface ICodeObjectUnit extends IUnit {
}
