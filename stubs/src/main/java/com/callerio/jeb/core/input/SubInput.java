// Stand-in for the analysis engine: a slice of another input.
package com.callerio.jeb.core.input;

import java.io.IOException;
import java.io.InputStream;

public class SubInput implements IInput {
    private final IInput input;
    private final long offset;
    private final long size;

    /**
     * @param input the whole input
     * @param offset where the slice starts
     * @param size the slice's size; it is cut where the input ends
     */
    public SubInput(IInput input, long offset, long size) {
        if(offset < 0 || size < 0) {
            throw new IllegalArgumentException();
        }
        this.input = input;
        this.offset = offset;
        this.size = Math.max(0, Math.min(size, input.getCurrentSize() - offset));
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
            public int read(byte[] b, int off, int len) throws IOException {
                if(left <= 0) {
                    return -1;
                }
                int n = in.read(b, off, (int)Math.min(len, left));
                if(n > 0) {
                    left -= n;
                }
                return n;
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
