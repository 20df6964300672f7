// Stand-in for the client API: what a caller of the graph dialog adds to its graph and how the
// dialog draws it. Each method gives the default; a caller overrides those it needs.
package com.callerio.jeb.client.api;

import com.callerio.jeb.core.units.UnitAddress;

import java.util.HashSet;
import java.util.Set;

public class GraphDialogExtensions {
    public enum LayoutMode {
        /** force-directed, vertex weights and centrality kept for the drawing */
        FDC,
        /** force-directed, every vertex then drawn alike */
        FDC_NO_WEIGHT
    }

    public enum VertexShape {
        CIRCLE_FILLED,
        SQUARE_FILLED,
        CIRCLE,
        SQUARE
    }

    public enum EdgeStyle {
        SOLID,
        DASHED,
        DOTTED
    }

    private final Set<Integer> marks = new HashSet<>();

    /** @return null for the dialog's default (FDC) */
    public LayoutMode getLayoutMode() {
        return null;
    }

    /** @return a text added to the vertex's tool tip, or null */
    public String getDescription(int vertexId) {
        return null;
    }

    /** @return the color as 0xRRGGBB, negative for the dialog's own */
    public int getVertexColor(int vertexId) {
        return -1;
    }

    /** @return null for the dialog's default (a filled circle) */
    public VertexShape getVertexShape(int vertexId) {
        return null;
    }

    /** @return the color as 0xRRGGBB, negative for the dialog's own */
    public int getEdgeColor(int srcVertexId, int dstVertexId) {
        return -1;
    }

    /** @return null for a solid line */
    public EdgeStyle getEdgeStyle(int srcVertexId, int dstVertexId) {
        return null;
    }

    /**
     * @return where the arrow head sits along an edge, in percent from its source; null for the
     *         middle, outside 0..100 for no arrow head
     */
    public Integer displayEdgesOrientation() {
        return null;
    }

    /** @return true to show the vertex in the filtered modes */
    public boolean getShowVertex(int vertexId) {
        return true;
    }

    /** @return the canvas surface in pixels per shown vertex, 0 or less for the dialog's default */
    public int getCanvasNodeDensity() {
        return 0;
    }

    /** @return where Navigate goes for the vertex, or null */
    public UnitAddress<?> getUnitAddress(int vertexId) {
        return null;
    }

    /** @return true if the vertex may take the name */
    public boolean processNewVertexName(int vertexId, String name) {
        return true;
    }

    public boolean getVertexMark(int vertexId) {
        return marks.contains(vertexId);
    }

    /** @return true if the mark was set (or cleared) */
    public boolean processVertexMark(int vertexId, boolean mark) {
        if(mark) {
            marks.add(vertexId);
        }
        else {
            marks.remove(vertexId);
        }
        return true;
    }
}
