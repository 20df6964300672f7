// Stand-in for the analysis engine: a package of codeless signatures, a text file of the
// stand-in's own: a line "library: NAME", a line "version: VERSION", then a line for each routine
// of the library, "HASH NAME", where HASH is the SHA-256 of the routine's bytes, in hex.
package com.callerio.jeb.core.units.code.asm.sig.codeless;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class CodelessSignaturePackageEntry {
    private final File file;
    private final ExecutableModelMetadata metadata;
    /** hash to routine name */
    final Map<String, String> routines;

    private CodelessSignaturePackageEntry(File file, ExecutableModelMetadata metadata, Map<String, String> routines) {
        this.file = file;
        this.metadata = metadata;
        this.routines = routines;
    }

    static CodelessSignaturePackageEntry read(File file) throws IOException {
        String library = null;
        String version = null;
        Map<String, String> routines = new HashMap<>();
        for(String line : Files.readAllLines(file.toPath())) {
            String[] parts = line.trim().split("\\s+", 2);
            if(parts.length < 2) {
                continue;
            }
            if(parts[0].equals("library:")) {
                library = parts[1];
            }
            else if(parts[0].equals("version:")) {
                version = parts[1];
            }
            else {
                routines.put(parts[0].toLowerCase(), parts[1]);
            }
        }
        if(library == null || version == null) {
            throw new IOException("No library or version in " + file);
        }
        return new CodelessSignaturePackageEntry(file,
                new ExecutableModelMetadata(new CodelessLibraryID(library), new CodelessLibraryVersion(version)), routines);
    }

    public File getFile() {
        return file;
    }

    public ExecutableModelMetadata getMetadata() {
        return metadata;
    }
}
