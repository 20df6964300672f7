// Stand-in for the analysis engine: a class of a native code unit (the stand-in's ELF units have
// none).
package com.callerio.jeb.core.units.code.asm.items;

import com.callerio.jeb.core.units.code.ICodeClass;

public interface INativeClassItem extends ICodeClass {
    void setName(String name);
}
