// Stand-in for the analysis engine: a position in a text document.
package com.callerio.jeb.core.output.text.impl;

import com.callerio.jeb.core.output.text.ICoordinates;

public class Coordinates implements ICoordinates {
    private final long anchorId;
    private final int lineDelta;
    private final int columnOffset;

    public Coordinates(long anchorId, int lineDelta, int columnOffset) {
        this.anchorId = anchorId;
        this.lineDelta = lineDelta;
        this.columnOffset = columnOffset;
    }

    public Coordinates(long anchorId) {
        this(anchorId, 0, 0);
    }

    @Override
    public long getAnchorId() {
        return anchorId;
    }

    @Override
    public int getLineDelta() {
        return lineDelta;
    }

    @Override
    public int getColumnOffset() {
        return columnOffset;
    }

    @Override
    public int hashCode() {
        return (int)(anchorId * 31 * 31 + lineDelta * 31 + columnOffset);
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Coordinates)) {
            return false;
        }
        Coordinates o = (Coordinates)obj;
        return anchorId == o.anchorId && lineDelta == o.lineDelta && columnOffset == o.columnOffset;
    }

    /** anchor:line:column */
    @Override
    public String toString() {
        return anchorId + ":" + lineDelta + ":" + columnOffset;
    }
}
