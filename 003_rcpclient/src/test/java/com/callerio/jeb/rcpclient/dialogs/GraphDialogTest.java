/*
 * Tests the graph dialog with digraphs built in the test and an extension object that answers for
 * density, addresses, renames and marks. Helpers find the XYGraph canvas, wait for a paint so
 * coordinates are current, hover vertices with synthetic mouse moves, and fire the context menu
 * for the hovered vertex. The first test checks the scores computed on open, the layout modes,
 * zoom and pan, and the Rename, Toggle Mark and Navigate entries. The second checks the log line
 * for a refused mark, and the third checks scoring when all weights are equal.
 */
package com.callerio.jeb.rcpclient.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.client.api.GraphDialogExtensions;
import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.UnitAddress;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.DialogDriver;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.graph.fast.P;
import com.callerio.jeb.rcpclient.extensions.graph.fast.XYGraph;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.util.graph.Digraph;
import com.callerio.jeb.util.logging.GlobalLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

/**
 * The graph dialog on graphs of the test's own, driven with the mouse, the keys and its context
 * menu.
 */
class GraphDialogTest extends ClientTestBase {
    static final String ADDR = "Lbank/Account;->deposit(I)V";

    /**
     * Model and extensions are set before open, and the graph is painted once afterwards so vertex
     * positions exist before any mouse event.
     */
    private static GraphDialog show(Digraph g, GraphDialogExtensions ext) {
        GraphDialog dlg = new GraphDialog(mainShell, "Graph", RcpClientContext.getInstance(), true);
        dlg.setModel(g);
        dlg.setExtensions(ext);
        dlg.open();
        settle(graph(dlg));
        return dlg;
    }

    private static XYGraph graph(GraphDialog dlg) {
        return find(dlg.getShell(), XYGraph.class);
    }

    /** Paints the graph again and waits for it. */
    private static void settle(XYGraph gg) {
        // A one-element array lets the lambda set the flag; the listener is removed afterwards so
        // later paints leave it alone.
        boolean[] painted = {false};
        PaintListener l = e -> painted[0] = true;
        gg.addPaintListener(l);
        gg.redraw();
        waitFor(() -> painted[0]);
        gg.removePaintListener(l);
    }

    private static void mouseTo(XYGraph gg, int x, int y) {
        Event e = new Event();
        e.x = x;
        e.y = y;
        // Only the coordinates are set; the canvas's move listeners derive the hovered vertex from
        // them.
        gg.notifyListeners(SWT.MouseMove, e);
    }

    /** @return the vertices that the mouse finds when it goes all over the canvas, by id */
    private static Map<Integer, P> hoverable(XYGraph gg) {
        // Scans the client area on a 4-pixel grid, so an 800 by 600 area takes 200 x 150 = 30000
        // moves. A vertex whose hover zone falls between grid points can be missed. The TreeMap
        // keeps the result ordered by vertex id.
        settle(gg);
        Map<Integer, P> r = new TreeMap<>();
        Rectangle area = gg.getClientArea();
        for(int x = 0; x < area.width; x += 4) {
            for(int y = 0; y < area.height; y += 4) {
                mouseTo(gg, x, y);
                if(gg.getHoveredPoint() != null) {
                    r.put(gg.getHoveredPoint().getId(), gg.getHoveredPoint());
                }
            }
        }
        return r;
    }

    /** Hovers the vertex and selects the entry of the graph's context menu. */
    private static void menu(XYGraph gg, P p, String entry) {
        // convertCoord maps the vertex's model position to canvas pixels, so hovering there makes
        // it the vertex the menu acts on.
        Point pt = gg.convertCoord(p);
        mouseTo(gg, pt.x, pt.y);
        // Show is sent first so the menu's show listeners can prepare the entries for the hovered
        // vertex before one is selected.
        gg.getMenu().notifyListeners(SWT.Show, new Event());
        for(MenuItem item : gg.getMenu().getItems()) {
            // Every item with exactly this text is selected; if none matches, nothing happens.
            if(item.getText().equals(entry)) {
                item.notifyListeners(SWT.Selection, new Event());
            }
        }
    }

    /** Types the name in the Rename box and confirms. */
    private static void rename(XYGraph gg, P p, String name) {
        // The answer is registered before the menu entry opens the Rename shell, so the driver's
        // timer finds that shell once it shows; the label texts it collects are discarded.
        DialogDriver.shell(display, "Rename", name, "OK", new ArrayList<>());
        menu(gg, p, "Rename");
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    @Test
    void layoutFollowsCentralityAndMenuActsOnVertices() throws Exception {
        IUnit unit = open(jar("bank", new String[][] {
                {"Account", "public class Account { int balance; public void deposit(int n) { balance += n; } }"}}));
        // 1, 2, 3 -> 0 -> 4 -> 6 -> 7, 0 -> 5 -> 8, 9 -> 10 -> 11; weights: 1 is 0, 6 is 5, 9 is 10
        Digraph g = new Digraph();
        // null means a vertex without weight; the weighted ones span 0 to 10, which the score
        // scales to 0..1.
        Double[] weights = {null, 0.0, null, null, null, null, 5.0, null, null, 10.0, null, null};
        for(int id = 0; id < 12; id++) {
            g.addVertex(id, "n" + id, weights[id]);
        }
        int[][] edges = {{1, 0}, {2, 0}, {3, 0}, {0, 4}, {0, 5}, {4, 6}, {6, 7}, {5, 8}, {9, 10}, {10, 11}};
        for(int[] e : edges) {
            g.addEdge(e[0], e[1], 1.0);
        }
        // A mutable holder, so the test can change the density the extension reports after the
        // dialog is open.
        int[] density = {0};
        GraphDialogExtensions ext = new GraphDialogExtensions() {
            @Override
            public int getCanvasNodeDensity() {
                return density[0];
            }

            @Override
            public UnitAddress<?> getUnitAddress(int vertexId) {
                // Only vertex 0 has an address, so Navigate is checked on it.
                return vertexId == 0 ? new UnitAddress<>(unit, ADDR) : null;
            }

            @Override
            public boolean processNewVertexName(int vertexId, String name) {
                // Returning false refuses the name and leaves the label as it was.
                return !name.contains(" ");
            }
        };
        GraphDialog dlg = show(g, ext);
        XYGraph gg = graph(dlg);

        // Shortest paths through each vertex: 0 is on the 3 x 5 paths from 1, 2, 3 to 4, 5, 6, 7, 8;
        // 4 on those from 0..3 to 6 and 7 (8); 6 on those from 0..4 to 7 (5); 5 on those from 0..3
        // to 8 (4); 10 on 9 to 11 (1). Divided by 15, times 0.7, plus 0.3 x the weight scaled to 0..1.
        double[] expected = {0.7, 0, 0, 0, 0.7 * 8 / 15, 0.7 * 4 / 15, 0.3 * 0.5 + 0.7 * 5 / 15, 0, 0, 0.3,
                0.7 / 15, 0};
        // Vertex 6 scores 0.7 x 5/15 = 0.2333 plus 0.3 x 5/10 = 0.15, giving 0.3833, just above
        // vertex 4 at 0.7 x 8/15 = 0.3733; the 1e-9 tolerance absorbs floating-point rounding.
        for(int id = 0; id < 12; id++) {
            assertEquals(expected[id], g.getVertex(id).getWeight(), 1e-9, "weight of " + id);
        }

        // the default mode shows the highest-scoring vertices that the canvas has room for: 2 here
        // (6 before 4, on its own weight)
        Rectangle area = gg.getClientArea();
        // Area divided by density is 2; for example, an 800 x 600 area gives 480000 / 240000.
        density[0] = area.width * area.height / 2;
        assertEquals(Set.of(0, 6), hoverable(gg).keySet());

        // space: the next mode, the vertices that the extension shows (all), whatever their score
        key(gg, ' ', 0, ' ');
        assertEquals("Filtered nodes (custom)", find(dlg.getShell(), Combo.class).getText());
        Map<Integer, P> points = hoverable(gg);
        // All 12 vertices are found, including those scoring 0 and the separate 9, 10, 11 chain.
        assertEquals(12, points.size());

        // zoom in by a quarter, then the right arrow moves the view
        P a = points.get(0);
        P b = points.get(11);
        double d = distance(gg.convertCoord(a), gg.convertCoord(b));
        key(gg, ']', 0, ']');
        // Zooming in by a quarter scales screen distances by 1.25; the 2-pixel tolerance covers
        // integer rounding of both converted points.
        assertEquals(d * 1.25, distance(gg.convertCoord(a), gg.convertCoord(b)), 2);
        Point before = gg.convertCoord(a);
        key(gg, SWT.ARROW_RIGHT, 0, '\0');
        // One right-arrow press moves the view so that the vertex lands 20 pixels further left,
        // with y unchanged.
        assertEquals(new Point(before.x - 20, before.y), gg.convertCoord(a));

        // the extension refuses names with a space
        rename(gg, a, "the hub");
        // The rename is refused, so the label stays the one given at creation.
        assertEquals("n0", g.getVertexLabel(0));
        rename(gg, a, "hub");
        assertEquals("hub", g.getVertexLabel(0));
        // The label the canvas draws follows the renamed model label.
        assertEquals("hub", gg.generateLabelForVertex(a));

        menu(gg, a, "Toggle Mark");
        // Each Toggle Mark flips the mark that the extension reports for vertex 0.
        assertTrue(ext.getVertexMark(0));
        menu(gg, a, "Toggle Mark");
        assertFalse(ext.getVertexMark(0));

        // Navigate takes the address from getUnitAddress, which is why the unit was opened at the
        // start.
        menu(gg, a, "Navigate");
        PartManager pm = RcpClientContext.getInstance().getPartManager();
        assertEquals(ADDR, pm.getUnitPartManager(pm.getActivePart()).getActiveFragment()
                .getActiveAddress(AddressConversionPrecision.FINE));
        dlg.getShell().close();
    }

    @Test
    void markRefusedByTheExtensionIsLogged() {
        Digraph g = new Digraph();
        g.addVertex(0, "a", null);
        g.addVertex(1, "b", null);
        g.addEdge(0, 1, 1.0);
        boolean[] refuse = {false};
        GraphDialogExtensions ext = new GraphDialogExtensions() {
            @Override
            public boolean processVertexMark(int vertexId, boolean mark) {
                // While refuse is false the default handling runs; once it is true the mark is
                // refused without calling it.
                return !refuse[0] && super.processVertexMark(vertexId, mark);
            }
        };
        List<String> log = new ArrayList<>();
        // Keeps only the refusal message and ignores the rest of the global log.
        Consumer<String> dest = s -> {
            if(s.contains("Mark not set!")) {
                log.add(s);
            }
        };
        GlobalLog.addDestination(dest);
        try {
            GraphDialog dlg = show(g, ext);
            XYGraph gg = graph(dlg);
            // Vertex 1 is looked up by id among the hoverable vertices, so the scan must have
            // found it.
            P p = hoverable(gg).get(1);
            menu(gg, p, "Toggle Mark");
            assertTrue(ext.getVertexMark(1));
            assertEquals(List.of(), log);
            refuse[0] = true;
            menu(gg, p, "Toggle Mark");
            // The refused toggle leaves the earlier mark in place and logs one line naming the
            // vertex id and label.
            assertTrue(ext.getVertexMark(1));
            assertEquals(List.of("[I] Mark not set! (node 1:b)\n"), log);
            dlg.getShell().close();
        }
        finally {
            // Removed in finally, so the destination does not outlive this test, whether or not it
            // fails.
            GlobalLog.removeDestination(dest);
        }
    }

    @Test
    void equalWeightsScaleToZero() {
        // a -> b -> c, all of weight 2: only b is on a path between two others
        Digraph g = new Digraph();
        for(int id = 0; id < 3; id++) {
            g.addVertex(id, null, 2.0);
        }
        g.addEdge(0, 1, 1.0);
        g.addEdge(1, 2, 1.0);
        GraphDialog dlg = show(g, null);
        // The weight range is zero, so every weight part scales to 0 and only betweenness remains:
        // b lies on the single path from a to c, the maximum, giving 0.7, while a and c get 0.
        assertEquals(List.of(0.0, 0.7, 0.0), List.of(g.getVertex(0).getWeight(), g.getVertex(1).getWeight(),
                g.getVertex(2).getWeight()));
        dlg.getShell().close();
    }
}
