// Stand-in for the analysis engine: a version of a library that codeless signatures identify.
package com.callerio.jeb.core.units.code.asm.sig.codeless;

public record CodelessLibraryVersion(String version) {
    public String getStringVersion() {
        return version;
    }

    @Override
    public String toString() {
        return version;
    }
}
