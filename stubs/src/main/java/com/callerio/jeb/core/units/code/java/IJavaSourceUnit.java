// Stand-in for the analysis engine: Java source made by the decompiler.
package com.callerio.jeb.core.units.code.java;

import com.callerio.jeb.core.units.code.ISourceUnit;

public interface IJavaSourceUnit extends ISourceUnit {
}
