/*
 * Empty handlers for the vertex mouse events that XYGraph sends to each registered adapter;
 * subclasses override only the ones they need.
 */
package com.callerio.jeb.rcpclient.extensions.graph.fast;

/**
 * Receives what the mouse does on the vertices of an {@link XYGraph}; each method does nothing
 * unless overridden.
 */
public class GraphVertexAdapter {
    public void onVertexDoubleClicked(XYGraph graph, P p) {
    }

    /** The mouse came over the vertex. */
    public void onVertexHoverIn(XYGraph graph, P p) {
    }

    /** The mouse left the vertex. */
    public void onVertexHoverOut(XYGraph graph, P p) {
    }
}
