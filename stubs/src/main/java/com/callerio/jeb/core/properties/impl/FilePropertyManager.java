// Stand-in for the engine's property manager: values kept in a properties file, written on every
// change, so that they survive a restart.
package com.callerio.jeb.core.properties.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class FilePropertyManager extends PropertyManager {
    private final File file;

    /** Its properties have no definitions. */
    public FilePropertyManager(File file) {
        super(new PropertyDefinitionManager());
        this.file = file;
        if(file.isFile()) {
            try(InputStream in = new FileInputStream(file)) {
                values.load(in);
            }
            catch(IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    protected void changed() {
        File dir = file.getAbsoluteFile().getParentFile();
        if(dir != null) {
            dir.mkdirs();
        }
        try(OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        }
        catch(IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
