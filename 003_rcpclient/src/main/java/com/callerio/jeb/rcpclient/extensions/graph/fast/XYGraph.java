/*
 * Keeps points, lines, a transform from graph coordinates to canvas pixels, and mouse state, and
 * repaints from them. Each paint asks the subclass for the vertices visible in the current mode,
 * draws the visible edges, then the vertices, then their labels, then the subclass's overlay. The
 * stored visible vertices are also the set that mouse hit tests search. The transform is fitted to
 * the points lazily, once the canvas has a size, and after that only zoom, pan and the fit key
 * change it.
 */
package com.callerio.jeb.rcpclient.extensions.graph.fast;

import com.callerio.jeb.rcpclient.extensions.graph.GraphMode;
import com.callerio.jeb.rcpclient.extensions.graph.model.ILabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A canvas drawing the points (vertices) and lines (edges) of a graph laid out in its own
 * coordinates, which the view scales and moves. A subclass says which vertices and edges show in
 * the current mode and draws them.
 * <p>
 * Mouse: hovering a vertex shows it, a click selects it (its neighbours then blink), dragging moves
 * a vertex or, off the vertices, the view; the wheel scrolls, Ctrl+wheel zooms. Keys: arrows move
 * the view, [ and ] zoom out and in, \ fits the graph in the view, and a mode's key selects it.
 * The canvas sends SWT.Modify when the mode changes.
 */
public abstract class XYGraph extends Canvas {
    /**
     * A click or hover finds a vertex only within this many pixels of where it is drawn.
     */
    private static final int HIT_RADIUS = 10;
    /**
     * Zooming out divides by the same factor, so one step in and one step out restore the scale.
     */
    private static final double ZOOM_STEP = 1.25;
    /**
     * Pixels moved per arrow key press, and per wheel count.
     */
    private static final int PAN_STEP = 20;
    /**
     * Pixels left free on each side when fitting.
     */
    private static final int MARGIN = 40;
    /**
     * The highlight toggles every 500 ms.
     */
    private static final int BLINK_MS = 500;

    /**
     * setParameters stores the caller's lists as given, so dragging moves the caller's P objects.
     */
    private List<P> points = new ArrayList<>();
    private List<L> lines = new ArrayList<>();
    private final Map<Integer, P> pointsById = new HashMap<>();
    /**
     * Holds the vertices of the last paint; it is empty before the first paint, so no vertex can
     * be hit then.
     */
    private Collection<P> visiblePoints = Collections.emptyList();
    private ILabelProvider labelProvider;
    private final List<GraphVertexAdapter> vertexListeners = new ArrayList<>();
    private final List<GraphMode> modes = new ArrayList<>();
    /**
     * The first added mode becomes current; until a mode is added this is null and getModeId gives
     * -1.
     */
    private GraphMode mode;

    // a point shows at (x * scale + offsetX, y * scale + offsetY)
    private double scale = 1.0;
    private double offsetX;
    private double offsetY;
    /**
     * Set by setParameters with fit true and by the \ key, and cleared once fitIfPending finds a
     * sized canvas and some points.
     */
    private boolean fitPending;

    private P hoveredPoint;
    private P selectedPoint;
    /**
     * Ids of the points joined to the selected point by a line in either direction, filled on
     * mouse down.
     */
    private final Set<Integer> activeIds = new HashSet<>();
    private boolean activeNodeAnimation;
    /**
     * Flipped by the blinker; subclasses read it through getActivePointsStatus to draw the blink.
     */
    private boolean activePointsStatus;

    // while the left button is down: where the mouse was last, and the point it drags (null: the view)
    private Point dragFrom;
    private P draggedPoint;
    private boolean dragging;

    /**
     * Reschedules itself every BLINK_MS while the animation is on and the canvas is alive; turning
     * the animation off ends the chain at its next run.
     */
    private final Runnable blinker = () -> {
        if(!activeNodeAnimation || isDisposed()) {
            return;
        }
        activePointsStatus = !activePointsStatus;
        // Repaints only when a vertex is selected, since the active points exist only then.
        if(selectedPoint != null) {
            redraw();
        }
        getDisplay().timerExec(BLINK_MS, this.blinker);
    };

    public XYGraph(Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        addPaintListener(e -> paint(e.gc));
        addListener(SWT.MouseDown, this::onMouseDown);
        addListener(SWT.MouseMove, this::onMouseMove);
        addListener(SWT.MouseUp, e -> {
            // Ends any drag, for every button; the redraw lets subclasses draw again with
            // isDragging false.
            dragFrom = null;
            dragging = false;
            redraw();
        });
        addListener(SWT.MouseDoubleClick, e -> {
            if(hoveredPoint != null) {
                vertexListeners.forEach(l -> l.onVertexDoubleClicked(this, hoveredPoint));
            }
        });
        addListener(SWT.MouseVerticalWheel, this::onWheel);
        addListener(SWT.KeyDown, this::onKey);
    }

    /**
     * @param fit true to scale and center the view on the points once the canvas has a size
     */
    public void setParameters(List<P> points, List<L> lines, boolean fit) {
        this.points = points;
        this.lines = lines;
        pointsById.clear();
        for(P p: points) {
            pointsById.put(p.getId(), p);
        }
        // The fit waits for the next paint or coordinate request, because the canvas may have no
        // size yet.
        fitPending = fit;
        redraw();
    }

    public void setLabelProvider(ILabelProvider labelProvider) {
        this.labelProvider = labelProvider;
    }

    public void addGraphVertexListener(GraphVertexAdapter listener) {
        vertexListeners.add(listener);
    }

    public void addSupportedMode(GraphMode m) {
        modes.add(m);
        if(mode == null) {
            mode = m;
        }
    }

    public List<GraphMode> getSupportedModes() {
        return modes;
    }

    public int getModeId() {
        return mode == null ? -1 : mode.getId();
    }

    public void setMode(int id) {
        for(GraphMode m: modes) {
            if(m.getId() == id) {
                mode = m;
                // Listeners are notified even when the id is the current mode's; an unknown id
                // changes nothing and sends nothing.
                notifyListeners(SWT.Modify, new Event());
                redraw();
            }
        }
    }

    /** Selects the mode after the current one, the first after the last. */
    public void cycleMode() {
        if(!modes.isEmpty()) {
            // With three modes and the third current, (2 + 1) % 3 selects the first; with no
            // current mode, indexOf gives -1 and the first mode is chosen.
            setMode(modes.get((modes.indexOf(mode) + 1) % modes.size()).getId());
        }
    }

    public void refreshGraph() {
        redraw();
    }

    /** @return the vertex under the mouse, or null */
    public P getHoveredPoint() {
        return hoveredPoint;
    }

    /** @return the vertex last clicked, or null */
    public P getSelectedPoint() {
        return selectedPoint;
    }

    /** @return true if the selected vertex and its neighbour are joined by an edge */
    public boolean isActivePoint(P p) {
        // The ids come from onMouseDown, so a neighbour counts whether or not its line is shown in
        // the current mode.
        return activeIds.contains(p.getId());
    }

    /** @return the blink state of the active points: true while they are highlighted */
    public boolean getActivePointsStatus() {
        return activePointsStatus;
    }

    /** Makes the active points (the selected vertex's neighbours) blink, or stop blinking. */
    public void setActiveNodeAnimationEnabled(boolean enabled) {
        if(enabled && !activeNodeAnimation) {
            // The timer chain starts only on a change from off to on, so enabling twice in a row
            // starts only one chain.
            getDisplay().timerExec(BLINK_MS, blinker);
        }
        activeNodeAnimation = enabled;
    }

    public boolean isDragging() {
        return dragging;
    }

    public String generateLabelForVertex(P p) {
        return labelProvider != null ? labelProvider.getLabel(p.getId()) : "" + p.getId();
    }

    /** @return where the point shows on the canvas */
    public Point convertCoord(P p) {
        // Fitting first keeps coordinates right even when they are asked for before the first
        // paint.
        fitIfPending();
        return new Point((int)Math.round(p.x * scale + offsetX), (int)Math.round(p.y * scale + offsetY));
    }

    /** @return the part of the graph's coordinates that the canvas shows */
    public R getGraphBounds() {
        Rectangle area = getClientArea();
        // Inverts pt = g * scale + offset: canvas x 0 maps to -offsetX / scale, and the canvas
        // width spans width / scale graph units.
        return new R(-offsetX / scale, -offsetY / scale, area.width / scale, area.height / scale);
    }

    protected abstract Collection<P> determineVisibleVertices(Collection<P> points);

    protected abstract Collection<L> determineVisibleEdges(Collection<P> visiblePoints, Collection<L> edges);

    /** @param pt where the vertex shows on the canvas */
    protected abstract void drawVertex(GC gc, P p, Point pt);

    /** @param a where the source shows, b where the destination shows */
    protected abstract void drawEdge(GC gc, L l, Point a, Point b);

    /** Draws over the graph once the vertices and labels are drawn. */
    protected abstract void postDrawing(GC gc);

    /** Draws the vertex's label, centered below it. */
    protected void drawVertexLabel(GC gc, P p, Point pt) {
        String s = generateLabelForVertex(p);
        if(s == null || s.isEmpty()) {
            return;
        }
        Point dim = gc.stringExtent(s);
        gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
        // The text is centred horizontally six pixels below the vertex's centre, with a
        // transparent background.
        gc.drawString(s, pt.x - dim.x / 2, pt.y + 6, true);
    }

    private void paint(GC gc) {
        fitIfPending();
        gc.setAntialias(SWT.ON);
        // Storing the result lets pointAt search exactly the vertices just drawn.
        visiblePoints = determineVisibleVertices(points);
        for(L l: determineVisibleEdges(visiblePoints, lines)) {
            drawEdge(gc, l, convertCoord(pointsById.get(l.getSrcId())), convertCoord(pointsById.get(l.getDstId())));
        }
        for(P p: visiblePoints) {
            drawVertex(gc, p, convertCoord(p));
        }
        for(P p: visiblePoints) {
            drawVertexLabel(gc, p, convertCoord(p));
        }
        postDrawing(gc);
    }

    private void fitIfPending() {
        if(!fitPending) {
            return;
        }
        Rectangle area = getClientArea();
        // The fit stays pending and is retried on the next call until the canvas has an area and
        // there are points.
        if(area.width <= 0 || area.height <= 0 || points.isEmpty()) {
            return;
        }
        fitPending = false;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for(P p: points) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        // Example: width 880 with x from 0 to 400 gives (880 - 80) / 400 = 2; when all points
        // share one x, x imposes no limit.
        double sx = maxX > minX ? (area.width - 2 * MARGIN) / (maxX - minX) : Double.MAX_VALUE;
        double sy = maxY > minY ? (area.height - 2 * MARGIN) / (maxY - minY) : Double.MAX_VALUE;
        // When both extents are zero, the scale is 1; otherwise the tighter of the two scales is
        // used, kept above zero for canvases narrower than the margins.
        scale = Math.min(sx, sy) == Double.MAX_VALUE ? 1.0 : Math.max(Math.min(sx, sy), 1e-9);
        // Maps the middle of the points' bounding box to the canvas centre; in the example above,
        // 440 - 200 * 2 = 40, so x 0 lands on the margin.
        offsetX = area.width / 2.0 - (minX + maxX) / 2 * scale;
        offsetY = area.height / 2.0 - (minY + maxY) / 2 * scale;
    }

    /** Scales the view by the factor, the canvas point (cx, cy) staying in place. */
    private void zoom(double factor, int cx, int cy) {
        fitIfPending();
        // Keeps the graph point under (cx, cy) in place: with offset 0, cx 100 and factor 2, the
        // offset becomes -100, and graph x 100 still shows at 100 * 2 - 100 = 100.
        offsetX = cx - (cx - offsetX) * factor;
        offsetY = cy - (cy - offsetY) * factor;
        scale *= factor;
        redraw();
    }

    private void pan(double dx, double dy) {
        fitIfPending();
        offsetX += dx;
        offsetY += dy;
        redraw();
    }

    /** @return the shown vertex nearest the canvas point, if it is close enough, or null */
    private P pointAt(int x, int y) {
        P best = null;
        // Only points within HIT_RADIUS pixels qualify and the nearest wins; because of <=, a tie
        // goes to the later point.
        double bestDist = HIT_RADIUS;
        for(P p: visiblePoints) {
            Point pt = convertCoord(p);
            double d = Math.hypot(pt.x - x, pt.y - y);
            if(d <= bestDist) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    private void onMouseDown(Event e) {
        if(e.button != 1) {
            return;
        }
        // Takes keyboard focus so that keys reach onKey after a click.
        setFocus();
        dragFrom = new Point(e.x, e.y);
        // With no vertex under the mouse, the drag moves the view and the selection is cleared.
        draggedPoint = hoveredPoint;
        selectedPoint = hoveredPoint;
        activeIds.clear();
        if(selectedPoint != null) {
            for(L l: lines) {
                if(l.getSrcId() == selectedPoint.getId()) {
                    activeIds.add(l.getDstId());
                }
                else if(l.getDstId() == selectedPoint.getId()) {
                    activeIds.add(l.getSrcId());
                }
            }
        }
        redraw();
    }

    private void onMouseMove(Event e) {
        if(dragFrom != null) {
            dragging = true;
            if(draggedPoint != null) {
                // Pixels divided by scale give graph units: at scale 2, a 10-pixel move shifts the
                // point by 5.
                draggedPoint.x += (e.x - dragFrom.x) / scale;
                draggedPoint.y += (e.y - dragFrom.y) / scale;
                redraw();
            }
            else {
                pan(e.x - dragFrom.x, e.y - dragFrom.y);
            }
            // Moving the reference point each time means every event applies only the movement
            // since the previous event.
            dragFrom = new Point(e.x, e.y);
            return;
        }
        P p = pointAt(e.x, e.y);
        // Listeners hear the hover-out of the old vertex before the hover-in of the new one.
        if(p != hoveredPoint) {
            P previous = hoveredPoint;
            hoveredPoint = p;
            if(previous != null) {
                vertexListeners.forEach(l -> l.onVertexHoverOut(this, previous));
            }
            if(p != null) {
                vertexListeners.forEach(l -> l.onVertexHoverIn(this, p));
            }
            redraw();
        }
    }

    private void onWheel(Event e) {
        if((e.stateMask & SWT.MOD1) != 0) {
            // A positive count zooms in about the mouse position.
            zoom(e.count > 0 ? ZOOM_STEP : 1 / ZOOM_STEP, e.x, e.y);
        }
        else {
            pan(0, e.count * PAN_STEP);
        }
        // Setting doit to false stops the wheel event from doing anything else.
        e.doit = false;
    }

    private void onKey(Event e) {
        Rectangle area = getClientArea();
        switch(e.keyCode) {
        case SWT.ARROW_LEFT:
            // Raising offsetX moves the drawing right, which brings what lies to the left into
            // view.
            pan(PAN_STEP, 0);
            return;
        case SWT.ARROW_RIGHT:
            pan(-PAN_STEP, 0);
            return;
        case SWT.ARROW_UP:
            pan(0, PAN_STEP);
            return;
        case SWT.ARROW_DOWN:
            pan(0, -PAN_STEP);
            return;
        default:
        }
        if(e.character == '[' || e.character == ']') {
            zoom(e.character == ']' ? ZOOM_STEP : 1 / ZOOM_STEP, area.width / 2, area.height / 2);
        }
        else if(e.character == '\\') {
            fitPending = true;
            redraw();
        }
        else {
            for(GraphMode m: modes) {
                // Every mode whose key matches is selected in turn, so the last matching mode
                // stays current.
                if(m.getKey() != null && m.getKey() == e.character) {
                    setMode(m.getId());
                }
            }
        }
    }
}
