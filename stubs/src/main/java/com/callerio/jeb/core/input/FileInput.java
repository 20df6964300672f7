// Stand-in for the analysis engine: a file (or folder) given to the engine.
package com.callerio.jeb.core.input;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileInput implements IInput {
    private final File file;

    public FileInput(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public InputStream getStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public long getCurrentSize() {
        return file.length();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
