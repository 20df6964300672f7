// Stand-in for the analysis engine: Java source made by the decompiler, of a class or of a method.
package com.callerio.jeb.core.units.code.java;

import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.ISourceUnit;

public interface IJavaSourceUnit extends ISourceUnit {
    /** The class or method of the code unit that the source renders. */
    ICodeItem getDexItem();

    /** The root of the source's syntax tree: an IJavaClass or an IJavaMethod. */
    IJavaElement getASTElement();
}
