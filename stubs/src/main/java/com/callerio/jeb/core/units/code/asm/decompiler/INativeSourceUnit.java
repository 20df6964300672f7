// Stand-in for the analysis engine: the C source that the native decompiler made for an item.
package com.callerio.jeb.core.units.code.asm.decompiler;

import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.ISourceUnit;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICElement;

public interface INativeSourceUnit extends ISourceUnit {
    /** The item of the native code unit that was decompiled, such as a routine. */
    ICodeItem getNativeItem();

    /** The root of the source's syntax tree: an ICMethod for a routine. */
    ICElement getASTItem();
}
