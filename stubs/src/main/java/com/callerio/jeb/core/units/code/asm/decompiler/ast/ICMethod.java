// Stand-in for the analysis engine: a routine in the C syntax tree of decompiled native code.
package com.callerio.jeb.core.units.code.asm.decompiler.ast;

public interface ICMethod extends ICElement {
}
