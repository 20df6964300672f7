// Stand-in for the analysis engine: the decompiler of a native code unit, a child of that unit.
package com.callerio.jeb.core.units.code.asm.decompiler;

import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.code.IInstruction;

public interface INativeDecompilerUnit<InsnType extends IInstruction> extends IDecompilerUnit {
}
