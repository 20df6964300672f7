// Stand-in for the analysis engine: an element of the C syntax tree of decompiled native code.
package com.callerio.jeb.core.units.code.asm.decompiler.ast;

public interface ICElement {
}
