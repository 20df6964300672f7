// Stand-in for the analysis engine: a type of native code: a C primitive type, a pointer, an array
// or a routine's prototype, named as C writes it ("unsigned int", "char*", "char[16]").
package com.callerio.jeb.core.units.code.asm.type;

public interface INativeType {
    String getName();

    /** The type as C writes it: its name here. */
    default String getSignature() {
        return getName();
    }

    /** @param effective the name given by the user rather than the original (the same here) */
    default String getSignature(boolean effective) {
        return getName();
    }

    /** In bytes; 0 for void and prototypes. */
    int getSize();
}
