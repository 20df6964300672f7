// Stand-in for the analysis engine: a field of a native class (the stand-in's ELF units have none).
package com.callerio.jeb.core.units.code.asm.items;

import com.callerio.jeb.core.units.code.ICodeField;

public interface INativeFieldItem extends ICodeField {
    void setName(String name);
}
