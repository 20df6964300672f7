// Stand-in for the analysis engine: the name of a library that codeless signatures identify.
package com.callerio.jeb.core.units.code.asm.sig.codeless;

public record CodelessLibraryID(String name) {
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
