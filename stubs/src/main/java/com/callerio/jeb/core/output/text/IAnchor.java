// Stand-in for the analysis engine: where an anchor starts in a document part.
package com.callerio.jeb.core.output.text;

public interface IAnchor {
    long getIdentifier();

    /** The index in the part of the anchor's first line. */
    int getLineIndex();
}
