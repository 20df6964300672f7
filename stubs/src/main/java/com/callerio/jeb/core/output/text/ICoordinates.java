// Stand-in for the analysis engine: a position in a text document: an anchor, a line of that
// anchor and a column.
package com.callerio.jeb.core.output.text;

public interface ICoordinates {
    long getAnchorId();

    int getLineDelta();

    int getColumnOffset();
}
