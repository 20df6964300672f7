// Stand-in for the analysis engine: bytes held in memory, such as an entry read from an archive.
package com.callerio.jeb.core.input;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class BytesInput implements IInput {
    private final String name;
    private final byte[] data;

    public BytesInput(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public long getCurrentSize() {
        return data.length;
    }
}
