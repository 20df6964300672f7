// Stand-in for the analysis engine: a range of the bytes of another input.
package com.callerio.jeb.core.input;

import java.io.IOException;
import java.io.InputStream;

public class SubInput implements IInput {
    private final IInput input;
    private final long offset;
    private final long size;

    public SubInput(IInput input, long offset, long size) {
        this.input = input;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public String getName() {
        return input.getName();
    }

    @Override
    public InputStream getStream() throws IOException {
        InputStream in = input.getStream();
        in.skipNBytes(offset);
        return new InputStream() {
            long left = size;

            @Override
            public int read() throws IOException {
                if(left <= 0) {
                    return -1;
                }
                left--;
                return in.read();
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    @Override
    public long getCurrentSize() {
        return size;
    }
}
