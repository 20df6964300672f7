// Stand-in for the analysis engine: a type string that TypeStringParser cannot read.
package com.callerio.jeb.core.units.code.asm.type;

public class TypeStringParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public TypeStringParseException(String message) {
        super(message);
    }
}
