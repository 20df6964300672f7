// Stand-in for the analysis engine: the data given to the engine, as a stream of bytes.
package com.callerio.jeb.core.input;

import java.io.IOException;
import java.io.InputStream;

public interface IInput {
    /** A short name for the input, such as a file name. */
    String getName();

    /** A new stream over the input's bytes, to be closed by the caller. */
    InputStream getStream() throws IOException;

    /** The input's size in bytes. */
    long getCurrentSize();
}
