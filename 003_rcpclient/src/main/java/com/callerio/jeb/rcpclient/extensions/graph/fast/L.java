/*
 * Stores an edge's source and destination point ids; XYGraph resolves them through its id map when
 * it draws.
 */
package com.callerio.jeb.rcpclient.extensions.graph.fast;

/**
 * A line of an {@link XYGraph}: an edge between two points, by their ids.
 */
public class L {
    private final int srcId;
    private final int dstId;

    public L(int srcId, int dstId) {
        this.srcId = srcId;
        this.dstId = dstId;
    }

    public int getSrcId() {
        return srcId;
    }

    public int getDstId() {
        return dstId;
    }
}
