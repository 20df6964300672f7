// Stand-in for the analysis engine: the library and version that a signature package describes.
package com.callerio.jeb.core.units.code.asm.sig.codeless;

public record ExecutableModelMetadata(CodelessLibraryID libraryId, CodelessLibraryVersion libraryVersion) {
    public CodelessLibraryID getLibraryId() {
        return libraryId;
    }

    public CodelessLibraryVersion getLibraryVersion() {
        return libraryVersion;
    }
}
