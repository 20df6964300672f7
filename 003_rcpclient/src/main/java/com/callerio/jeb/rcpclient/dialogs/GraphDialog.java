/*
 * Shows a Digraph in a resizable SWT dialog. When contents are created, vertex weights are
 * normalized and blended with betweenness centrality, a spiral placement ordered by centrality
 * seeds ForceDirectedLayout, and the resulting points and edge lines go to the inner CustomGraph
 * renderer. On each repaint, CustomGraph picks the visible vertices and edges for one of four
 * modes and paints them with colours, sizes, shapes, labels and arrow heads driven by weight,
 * centrality and the optional GraphDialogExtensions. The dialog, its renderer and all listeners
 * share the model, the extensions and the label/tooltip flags. setModel, and setExtensions if
 * used, must be called before opening, because the layout mode and the weights are read only once.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.client.api.GraphDialogExtensions;
import com.callerio.jeb.client.api.GraphDialogExtensions.EdgeStyle;
import com.callerio.jeb.client.api.GraphDialogExtensions.VertexShape;
import com.callerio.jeb.core.units.UnitAddress;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.rcpclient.actions.GraphicalActionExecutor;
import com.callerio.jeb.rcpclient.extensions.ColorUtil;
import com.callerio.jeb.rcpclient.extensions.ShellWrapper;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.graph.GraphMode;
import com.callerio.jeb.rcpclient.extensions.graph.GraphPlaceholder;
import com.callerio.jeb.rcpclient.extensions.graph.fast.GraphVertexAdapter;
import com.callerio.jeb.rcpclient.extensions.graph.fast.L;
import com.callerio.jeb.rcpclient.extensions.graph.fast.P;
import com.callerio.jeb.rcpclient.extensions.graph.fast.R;
import com.callerio.jeb.rcpclient.extensions.graph.fast.XYGraph;
import com.callerio.jeb.rcpclient.extensions.graph.model.ForceDirectedLayout;
import com.callerio.jeb.rcpclient.extensions.graph.model.ILabelProvider;
import com.callerio.jeb.rcpclient.operations.ContextMenu;
import com.callerio.jeb.rcpclient.operations.IContextMenu;
import com.callerio.jeb.util.base.Assert;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.graph.Digraph;
import com.callerio.jeb.util.graph.Digraph.V;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

/**
 * Display a directed graph using a default layout (and lightweight force directed
 * constraints) leveraging the {@link XYGraph} engine.
 * <p>
 * The graph responds to user interactions (keyboard, mouse drag, wheel, etc.).
 * <p>
 * Use a {@link Digraph} object to store the graph structure (nodes and edges).
 * <p>
 * Use a {@link GraphDialogExtensions} object to supplement the supplied graph and
 * customize the rendering.
 * 
 */
public class GraphDialog extends JebDialog {
    private static final ILogger logger = GlobalLog.getLogger(GraphDialog.class);

    /**
     * Optional client context; the Navigate menu entry stays disabled while it is null, and
     * navigateNode passes it as is to gotoAddress.
     */
    private RcpClientContext context;
    private Digraph model;
    /**
     * Optional customization hooks; each read of this field in the dialog and its renderer checks
     * for null first and falls back to built-in defaults (red shades, filled circles, grey solid
     * edges, no arrow heads).
     */
    private GraphDialogExtensions ext;

    // user settings
    private boolean propShowLabels = true;
    /**
     * Read on every hover-in, so unticking the box takes effect on the next hover; with the
     * default false, no tooltip appears until the user enables it.
     */
    private boolean propShowTooltips = false;

    // data
    private GraphPlaceholder<CustomGraph> gp;
    /**
     * Renderer owned by gp; it is null until createContents runs, so setShowLabels and
     * setShowTooltips must not be called before the dialog is opened.
     */
    private CustomGraph gg;
    
    /**
     * Creates a new dialog of default size and position, the caller is responsible for opening the 
     * dialog, prior to which the model must have been set.
     * 
     * @param parent the parent shell
     * @param caption the caption of the dialog
     * @param context the JEB client context (optional, navigation disabled if null)
     * @param doNotDispatchEvents recommended if embedding in a view
     */
    public GraphDialog(Shell parent, String caption, RcpClientContext context, boolean doNotDispatchEvents) {
        // SHELL_TRIM gives a resizable, closable window; the last argument is passed as null to
        // JebDialog.
        super(parent, SWT.SHELL_TRIM | SWT.BORDER, caption, null);
        this.context = context;
        this.doNotDispatchEvents = doNotDispatchEvents;
        // Both size and position are restored by the shell wrapper when the dialog is reopened.
        this.boundsRestorationType = ShellWrapper.BoundsRestorationType.SIZE_AND_POSITION;
    }

    /**
     * The dialog keeps the graph object itself, so later changes such as renames and weight
     * rewrites show up in the caller's Digraph.
     */
    public void setModel(Digraph model) {
        this.model = model;
    }
    
    public Digraph getModel() {
        return model;
    }

    public void setExtensions(GraphDialogExtensions ext) {
        this.ext = ext;
    }

    @Override
    protected void createContents(Composite parent) {
        // FillLayout lets the graph placeholder take the whole client area of the dialog.
        parent.setLayout(new FillLayout());

        // Checked before any widget is built, so a dialog opened without a model fails at once
        // instead of painting an empty canvas.
        if(model == null) {
            throw new IllegalStateException("Set a model (directed graph definition) before opening the dialog for rendering");
        }

        // graph creation & layout
        gp = new GraphPlaceholder<CustomGraph>(parent, SWT.NONE, true, true) {
            @Override
            protected CustomGraph createGraph(GraphPlaceholder<CustomGraph> gp, CustomGraph previousGraph) {
                // The same CustomGraph factory is used whenever the placeholder asks for a graph;
                // the previous graph is ignored.
                return new CustomGraph(gp);
            }
        };
        gg = gp.getGraph();

        // no mouse listener required
        // mouse interactions are:
        // - wheel to scroll
        // - ctrl+wheel to zoom in and out
        // - left mouse down to pan
        // - context menu for actions: rename, go to, etc.

        new ContextMenu(gg).addContextMenu(new IContextMenu() {
            @Override
            public void fillContextMenu(IMenuManager menuman) {
                // Each isEnabled check reads the hovered point when the menu is shown, and run
                // reads it again, so a point that is no longer hovered turns the action into a
                // no-op.
                menuman.add(new Action("Navigate") { @Override public boolean isEnabled() {return context != null && ext != null && gg.getHoveredPoint() != null;}
                    @Override public void run() {P p = gg.getHoveredPoint(); if(p != null)navigateNode(p);} });
                menuman.add(new Action("Rename") { @Override public boolean isEnabled() {return ext != null && gg.getHoveredPoint() != null;}
                    @Override public void run() {P p = gg.getHoveredPoint(); if(p != null)renameNode(p);} });
                menuman.add(new Action("Toggle Mark") { @Override public boolean isEnabled() {return ext != null && gg.getHoveredPoint() != null;}
                    @Override public void run() {P p = gg.getHoveredPoint(); if(p != null)toggleMarkOnNode(p);} });
            }
        });

        // help message
        String helpmsg = "Mouse controls:\n" +
                "- mouse wheel to drag the graph\n" +
                "- CTRL (COMMAND on macOS) + mouse wheel to zoom in/out\n" +
                "- left button down on canvas to drag the graph\n" +
                "- left button down on a node to drag the vertex\n" +
                "- right click to bring the context menu and action handlers (rename, navigate)\n" +
                "- double-click on a node to navigate (if the extension supports it)\n" +
                "\n" +
                "Keyboards controls:\n" +
                "- arrows to navigate\n" +
                "- [ (open bracket) to zoom out\n" +
                "- ] (close bracket) to zoom in\n" +
                "- \\ (slash) to center the graph and reset the zoom level\n" +
                "- SPACE bar to cycle to the next rendering mode\n" +
                "- L to toggle labels on/off\n" +
                "- T to toggle tool tips on/off\n" +
                "\n" +
                "Rendering:\n" +
                "Use a com.callerio.jeb.client.api.GraphDialogExtensions object to customize rendering.\n";
        gp.addHelpButtonToToolbar(helpmsg);

        // modes
        gp.addModesBoxToToolbar();

        // labels
        Button wLabels = gp.addCheckbox("Labels", propShowLabels);
        wLabels.setToolTipText("If unticked, only high-centrality nodes will have their labels displayed");
        // The listener copies the checkbox state into propShowLabels and repaints.
        wLabels.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setShowLabels(wLabels.getSelection());
            }
        });

        // tooltips
        Button wTooltips = gp.addCheckbox("Tooltips", propShowTooltips);
        wTooltips.setToolTipText("Display additional information when hovering on a node");
        wTooltips.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setShowTooltips(wTooltips.getSelection());
            }
        });

        // event handlers for double-clicks and hovering
        gg.addGraphVertexListener(new GraphVertexAdapter() {
            // Shared between hover-in and hover-out so that the tip created on entering a vertex
            // can be disposed of on leaving it.
            ToolTip tip;

            @Override
            public void onVertexDoubleClicked(XYGraph graph, P p) {
                // Unlike the Navigate menu entry, this path does not check context; navigateNode
                // itself only requires ext.
                navigateNode(p);
            }

            @Override
            public void onVertexHoverIn(XYGraph graph, P p) {
                if(!propShowTooltips) {
                    return;
                }

                // A blank vertex label suppresses the tooltip entirely, even when the extension
                // has a description for that vertex.
                String s = graph.generateLabelForVertex(p);
                if(Strings.isBlank(s)) {
                    return;
                }

                // supplement tooltip with custom description
                if(ext != null) {
                    String desc = ext.getDescription(p.getId());
                    if(!Strings.isBlank(desc)) {
                        s += "\n" + desc;
                    }
                }

                tip = new ToolTip(getShell(), SWT.NONE);
                // convertCoord gives the vertex position in canvas pixels, and Display.map turns
                // it into screen coordinates for the ToolTip; for example, a vertex at (40, 30) on
                // a canvas whose origin is at screen (200, 100) yields (240, 130).
                Point loc = getShell().getDisplay().map(graph, null, graph.convertCoord(p));
                tip.setLocation(loc);
                tip.setMessage(s);
                tip.setAutoHide(true);
                tip.setVisible(true);
            }

            @Override
            public void onVertexHoverOut(XYGraph graph, P p) {
                if(tip != null && !tip.isDisposed()) {
                    // move an empty tip off-screen before disposing of it
                    tip.setMessage(" ");
                    Rectangle bounds = tip.getDisplay().getBounds();
                    tip.setLocation(bounds.width, bounds.height);
                    tip.setAutoHide(true);
                    tip.setVisible(true);

                    tip.dispose();
                    tip = null;
                }
            }
        });

        // A null mode from the extension, or no extension at all, selects FDC; any other value
        // reaches the RuntimeException below.
        GraphDialogExtensions.LayoutMode layoutMode = null;
        if(ext != null) {
            layoutMode = ext.getLayoutMode();
        }
        if(layoutMode == null) {
            layoutMode = GraphDialogExtensions.LayoutMode.FDC;
        }

        if(layoutMode == GraphDialogExtensions.LayoutMode.FDC || layoutMode == GraphDialogExtensions.LayoutMode.FDC_NO_WEIGHT) {
            // vertex weight (also used by the FDC layout engine)
            determineVerticesWeights(model);

            // The layout works in a 1.0 x 1.0 unit square; the spiral step is derived from these
            // two values.
            double initialwidth = 1.0;
            double initialheight = 1.0;
            P[] initial_vertex_points = layoutVerticesBasedOnCentrality(model, initialwidth, initialheight);
            ForceDirectedLayout forceLayout = new ForceDirectedLayout(model, 100, initialwidth, initialheight, initial_vertex_points);
            forceLayout.layout();

            // The layout has already used the weights, so zeroing them afterwards only changes
            // rendering: every vertex is drawn at the minimum size of 10 pixels, the high-score
            // modes sort only ties, and labels appear only while the Labels toggle is on, since a
            // centrality of 0.0 stays under 0.8.
            if(layoutMode == GraphDialogExtensions.LayoutMode.FDC_NO_WEIGHT) {
                for(V v: model.getVertices()) {
                    v.setWeight(0.0);
                    v.setVertexCentralityScore(0.0);
                }
            }
    
            // set things up: coordinates for points and lines
            List<P> points = Arrays.asList(forceLayout.getPoints());
            List<L> lines = generateLinesForEdges(model);

            // label provider
            gg.setLabelProvider(new ILabelProvider() {
                @Override
                public String getLabel(int vertexId) {
                    V v = model.getVertex(vertexId);
                    String label = v.getLabel();
                    // A vertex without a label falls back to its id, so vertex 7 is shown as "7".
                    return label != null ? label : "" + vertexId;
                }
            });

            gg.setParameters(points, lines, true);
        }
        else {
            throw new RuntimeException("Unsupported layout mode: " + layoutMode);
        }

        // graph key shortcuts
        gg.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Matches only lowercase l and t, so with Shift or Caps Lock on these shortcuts do
                // nothing.
                if(e.character == ' ') {
                    // space bar toggles modes
                    gg.cycleMode();
                }
                else if(e.character == 'l') {
                    // toggle labels
                    boolean sel = !wLabels.getSelection();
                    wLabels.setSelection(sel);
                    setShowLabels(sel);
                }
                else if(e.character == 't') {
                    // toggle tooltips
                    boolean sel = !wTooltips.getSelection();
                    wTooltips.setSelection(sel);
                    setShowTooltips(sel);
                }
            }
        });

        // key traversal listener: escape closes the dialog
        gg.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {
                // Escape closes the dialog shell; setting doit to true lets every other traversal
                // key, such as Tab, move focus as usual.
                if(e.detail == SWT.TRAVERSE_ESCAPE) {
                    shell.close();
                }
                else {
                    e.doit = true;
                }
            }
        });
        
        // initial mode: default drawer
        gg.setMode(CustomGraph.MODE_DEFAUT);
    }

    /**
     * Only flips the flag and repaints; drawVertexLabel reads the flag on each paint.
     */
    void setShowLabels(boolean show) {
        propShowLabels = show;
        gg.refreshGraph();
    }

    void setShowTooltips(boolean show) {
        propShowTooltips = show;
        gg.refreshGraph();
    }

    private void navigateNode(P p) {
        if(ext == null) {
            return;
        }
        // The vertex is resolved from the point id and its own id is passed on; a null address
        // from the extension leaves the view unchanged.
        int vertexId = model.getVertex(p.getId()).getId();
        UnitAddress<?> ua = ext.getUnitAddress(vertexId);
        if(ua != null) {
            GraphicalActionExecutor.gotoAddress(context, ua.getUnit(), ua.getAddress());
        }
    }

    private void renameNode(P p) {
        if(ext == null) {
            return;
        }
        int vertexId = model.getVertex(p.getId()).getId();
        // The prompt is prefilled with the current label; a null answer changes nothing.
        String name = UI.ask(getShell(), "Rename", "Node name:", model.getVertexLabel(vertexId));
        // The model label changes only when the extension accepts the name, so a refusal leaves
        // the model and the extension in agreement.
        if(name != null && ext.processNewVertexName(vertexId, name)) {
            model.setVertexLabel(vertexId, name);
        }
    }

    private void toggleMarkOnNode(P p) {
        if(ext == null) {
            return;
        }
        // The model is not touched here; the new mark shows up through getVertexMark on the next
        // paint, which colours marked vertices green.
        V v = model.getVertex(p.getId());
        int vertexId = v.getId();
        boolean mark = ext.getVertexMark(vertexId);
        if(!ext.processVertexMark(vertexId, !mark)) {
            logger.info("Mark not set! (node %s)", v);
        }
    }

    /**
     * Graph renderer supporting several node-filtering modes.
     */
    class CustomGraph extends XYGraph{
        // modes for this renderer
        static final int MODE_ALL = 0;
        /**
         * Mode ids are passed to addSupportedMode and compared against getModeId to choose the
         * visibility rule.
         */
        static final int MODE_RELEVANT = 1;
        static final int MODE_FILTERED = 2;
        static final int MODE_FILTERED_RELEVANT = 3;

        static final int MODE_DEFAUT = MODE_RELEVANT;

        // default canvas surface (in pixels) per displayed node
        private static final int DEFAULT_MAX_NODE_DENSITY = 30000;

        CustomGraph(Composite parent) {
            super(parent);

            // The two filtered modes rely on ext.getShowVertex; without extensions they fall back
            // to the unfiltered behaviour of their counterparts, all nodes or the top-weight
            // nodes.
            addSupportedMode(new GraphMode(MODE_ALL, "All nodes", null/*no key shortcut*/));
            addSupportedMode(new GraphMode(MODE_RELEVANT, "High-score nodes", null/*no key shortcut*/));

            addSupportedMode(new GraphMode(MODE_FILTERED, "Filtered nodes (custom)", null/*no key shortcut*/));
            addSupportedMode(new GraphMode(MODE_FILTERED_RELEVANT, "Filtered high-score nodes (custom)", null/*no key shortcut*/));
        }

        // data points determination
        // active node animation enabling
        @Override
        protected Collection<P> determineVisibleVertices(Collection<P> points) {
            // Enabled again on every visibility pass, whatever the mode.
            setActiveNodeAnimationEnabled(true);

            if(getModeId() == MODE_ALL) {
                // all nodes
                return points;
            }

            if(getModeId() == MODE_FILTERED) {
                // only filtered nodes

                if(ext == null) {
                    // if no filter specified there show all nodes
                    // user can switch modes as he likes
                    return points;
                }

                // The filter keeps the incoming order of the points and drops those the extension
                // marks as hidden.
                List<P> r = new ArrayList<>();
                if(ext != null) {
                    for(P p: points) {
                        if(ext.getShowVertex(model.getVertex(p.getId()).getId())) {
                            r.add(p);
                        }
                    }
                }
                return r;
            }

            if(getModeId() == MODE_RELEVANT || getModeId() == MODE_FILTERED_RELEVANT) {
                // deduce the estimated canvas node density
                int surface = getClientArea().width * getClientArea().height;
                int density = -1;
                if(ext != null) {
                    // custom density
                    density = ext.getCanvasNodeDensity();
                }
                if(density <= 0) {
                    density = DEFAULT_MAX_NODE_DENSITY;
                }

                // Integer division; a client area smaller than one density unit, for example while
                // the canvas has zero height, gives 0, and the list below is then cut down to
                // nothing.
                int maxNodes = surface / density;

                // recreate the set of points in view
                List<P> r = selectPointsInBounds(points, getGraphBounds());

                // we sort the points by score in order to get the highest-score first
                r.sort((a, b) -> -Double.compare(model.getVertex(a.getId()).getWeight(), model.getVertex(b.getId()).getWeight()));

                // limit number we will display
                if(r.size() >= maxNodes) {
                    // subList returns a view of r; later removals through its iterator also write
                    // through to it.
                    r = r.subList(0, maxNodes);
                }

                // The filter runs after truncation, so filtered high-score mode can show fewer
                // vertices than maxNodes even when more visible candidates exist.
                if(getModeId() == MODE_FILTERED_RELEVANT && ext != null) {
                    // additional pass filtering
                    Iterator<P> it = r.iterator();
                    while(it.hasNext()) {
                        P p = it.next();
                        if(!ext.getShowVertex(model.getVertex(p.getId()).getId())) {
                            it.remove();
                        }
                    }
                }

                return r;
            }

            return points;
        }

        @Override
        protected Collection<L> determineVisibleEdges(Collection<P> visiblePoints, Collection<L> edges) {
            if(getModeId() == MODE_ALL) {
                return edges;
            }

            // determine visible edges
            Set<Integer> visibleVertexIds = new HashSet<Integer>();
            for(P p: visiblePoints) {
                visibleVertexIds.add(p.getId());
            }

            List<L> r = new ArrayList<>();
            for(L edge: edges) {
                int srcId = edge.getSrcId();
                int dstId = edge.getDstId();
                // An edge is dropped only when both ends are hidden; an edge from a visible vertex
                // to a hidden one is still drawn.
                if(!visibleVertexIds.contains(srcId) && !visibleVertexIds.contains(dstId)) {
                    continue;
                }
                r.add(edge);
            }
            return r;
        }

        // drawing operations
        @Override
        protected void drawVertex(GC gc, P p, Point pt) {
            V v = model.getVertex(p.getId());
            // The weight was normalized to 0..1 in determineVerticesWeights, which also sets any
            // null weight to 0.0, so both the colour and the size below stay within fixed ranges.
            double w = v.getWeight();  // [0..1]
            Color col;

            //draw point
            if(p == getHoveredPoint() || p == getSelectedPoint() || (getActivePointsStatus() && isActivePoint(p))) {
                col = UIAssetManager.getInstance().getColor(0x000000);  // black selected point
            }
            else {
                // use the color defined by the extensions, or one based on the node score
                int rgb = -1;
                if(ext != null) {
                    rgb = ext.getVertexColor(v.getId());  // rgb or negative if not specified
                }
                if(rgb < 0) {
                    // default red shade based on the weight
                    int r = Math.min(192, (int)((1.0 - w) * 255));
                    // green coloring for marked nodes
                    boolean marked = false;
                    if(ext != null) {
                        marked = ext.getVertexMark(v.getId());
                    }
                    if(marked) {
                        col = UIAssetManager.getInstance().getColor(r, 0xff, r);
                    }
                    else {
                        col = UIAssetManager.getInstance().getColor(0xff, r, r);
                    }
                }
                else {
                    // if a defined color exist, transform it according to weight
                    col = UIAssetManager.getInstance().getColor(rgb);
                    // The last argument to transformC is 0 for a weight of 1 and 100 for a weight
                    // of 0, scaling with how light the vertex is.
                    col = ColorUtil.transformC(col, null, null, (int)((1.0 - w) * 100));
                }
            }

            VertexShape shape = null;
            if(ext != null) {
                shape = ext.getVertexShape(v.getId());
            }
            if(shape == null) {
                shape = VertexShape.CIRCLE_FILLED;
            }

            // Diameter grows linearly with weight, from 10 pixels at weight 0 to 38 at weight 1;
            // weight 0.5 gives 24, drawn from the point minus 12 on each axis so the shape is
            // centred.
            int pr = 10 + (int)(28 * w);
            if(shape == VertexShape.CIRCLE_FILLED) {
                gc.setBackground(col);  // fill
                gc.setForeground(gc.getDevice().getSystemColor(-1));  // outline
                gc.fillOval(pt.x - pr / 2, pt.y - pr / 2, pr, pr);  // centered
            }
            else if(shape == VertexShape.SQUARE_FILLED) {
                gc.setBackground(col);  // fill
                gc.setForeground(gc.getDevice().getSystemColor(-1));  // outline
                gc.fillRectangle(pt.x - pr / 2, pt.y - pr / 2, pr, pr);  // centered
            }
            else if(shape == VertexShape.CIRCLE) {
                gc.setBackground(gc.getDevice().getSystemColor(-1));  // fill
                gc.setForeground(col);  // outline
                gc.drawOval(pt.x - pr / 2, pt.y - pr / 2, pr, pr);  // centered
            }
            else if(shape == VertexShape.SQUARE) {
                gc.setBackground(gc.getDevice().getSystemColor(-1));  // fill
                gc.setForeground(col);  // outline
                gc.drawRectangle(pt.x - pr / 2, pt.y - pr / 2, pr, pr);  // centered
            }
            else {
                // An unrecognized shape is painted as a single pixel at the vertex position.
                gc.drawPoint(pt.x, pt.y);
            }
        }

        @Override
        protected void drawVertexLabel(GC gc, P p, Point pt) {
            V v = model.getVertex(p.getId());
            // show labels for high-centrality nodes, or if the label toggle is on
            if(!propShowLabels) {
                // With labels switched off, a vertex keeps its label only when its centrality
                // score is at least 0.8; a missing score hides it.
                Double vcs = v.getVertexCentralityScore();
                if(vcs == null || vcs < 0.8) {
                    return;
                }
            }
            super.drawVertexLabel(gc, p, pt);
        }

        @Override
        protected void drawEdge(GC gc, L l, Point a, Point b) {
            // The endpoint vertices are fetched only when extensions exist, since every later use
            // of v1 and v2 is guarded by the same check.
            V v1 = null;
            V v2 = null;
            if(ext != null) {
                v1 = model.getVertex(l.getSrcId());
                v2 = model.getVertex(l.getDstId());
            }

            int rgb = -1;  // no default color
            boolean highlight = false;
            // Colour priority: an edge touching the hovered vertex, then one touching the selected
            // vertex, is black; otherwise the extension colour, and failing that light grey
            // 0xc0c0c0.
            P pt = getHoveredPoint();
            if(pt != null) {
                int id = pt.getId();
                highlight = id == l.getSrcId() || id == l.getDstId();
            }
            if(!highlight) {
                pt = getSelectedPoint();
                if(pt != null) {
                    int id = pt.getId();
                    highlight = id == l.getSrcId() || id == l.getDstId();
                }
            }
            if(highlight) {
                // highlight according to hover or selection
                rgb = 0x000000;  // black edge
            }
            
            if(rgb < 0 && ext != null) {
                // nothing special? ask the extension if there's a color for this edge
                rgb = ext.getEdgeColor(v1.getId(), v2.getId());
            }

            if(rgb < 0) {
                // use default edge color
                rgb = 0xc0c0c0;
            }

            // draw the edge
            Color col = UIAssetManager.getInstance().getColor(rgb);
            gc.setForeground(col);
            EdgeStyle style = null;
            if(ext != null) {
                style = ext.getEdgeStyle(v1.getId(), v2.getId());
            }
            // The line style is set on every edge, so a dashed edge does not leak its style into
            // the next one drawn.
            if(style == null || style == EdgeStyle.SOLID) {
                gc.setLineStyle(SWT.LINE_SOLID);
            }
            else if(style == EdgeStyle.DASHED) {
                gc.setLineStyle(SWT.LINE_DASH);
            }
            else if(style == EdgeStyle.DOTTED) {
                gc.setLineStyle(SWT.LINE_DOT);
            }
            gc.drawLine(a.x, a.y, b.x, b.y);

            if(ext != null) {
                // draw arrow head
                Integer r = ext.displayEdgesOrientation();  // arrow head position along the edge, in percent
                // With no value the arrow head sits at the middle of the edge; values outside
                // 0..100 draw no head, nor does an edge whose two ends meet (a loop).
                if(r == null) {
                    r = 50;
                }
                if(r >= 0 && r <= 100 && !a.equals(b)) {
                    // X and Y point from b back toward a and are scaled to a 10-pixel vector,
                    // which is then rotated by +0.5 and -0.5 radians to form the two barbs. For a
                    // = (0, 0) and b = (100, 0) at the default 50, the head sits at (50, 0) and
                    // the barbs start near (41, -4) and (41, 4).
                    double arPosRatio = r / 100.0;  // [0..1] 1 ==> on point b, 0 on point a
                    // The line width is forced to 1 for the arrow head and restored afterwards, so
                    // the edge width used by the caller is kept.
                    int width0 = gc.getLineWidth();
                    gc.setLineWidth(1);
                    int X = a.x - b.x;
                    int Y = a.y - b.y;
                    double LEN = Math.sqrt(X * X + Y * Y);
                    double arrowSize = 10;
                    double arX = arrowSize * X / LEN;
                    double arY = arrowSize * Y / LEN;
                    // rotate the vector
                    double cosR = Math.cos(0.5);
                    double sinR = Math.sin(0.5);
                    double e1 = arX * cosR;
                    double e2 = arY * sinR;
                    double e3 = arX * sinR;
                    double e4 = arY * cosR;
                    double roX = e1 - (e2);
                    double roY = e3 + (e4);
                    double deltaX = (arPosRatio) * (b.x - a.x) + a.x;
                    double deltaY = (arPosRatio) * (b.y - a.y) + a.y;
                    gc.drawLine((int)(roX + deltaX), (int)(roY + deltaY), (int)deltaX, (int)deltaY);
                    roX = e1 + e2;
                    roY = -e3 + (e4);
                    gc.drawLine((int)(roX + deltaX), (int)(roY + deltaY), (int)deltaX, (int)deltaY);
                    gc.setLineWidth(width0);
                }
            }
        }

        @Override
        protected void postDrawing(GC gc) {
            // Skipped during a drag so the status text is not redrawn on every mouse move.
            if(isDragging()) {
                return;
            }

            int x = 2;
            P p = getHoveredPoint();
            if(p != null) {
                String text = generateLabelForVertex(p);
                V v = model.getVertex(p.getId());
                // Appends the centrality score and the weight with three decimals, for example "
                // (vcs=0.912 w=0.734)", and draws the line at the bottom-left corner of the
                // canvas, 2 pixels from the edge.
                text += Strings.ff(" (vcs=%.3f w=%.3f)", v.getVertexCentralityScore(), v.getWeight());
                Point dim = gc.stringExtent(text);
                gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
                gc.drawString(text, x, getClientArea().height - dim.y, true);
                x += dim.x;
            }
        }
    }

    //
    // Helpers
    //

    // from graph edges
    private List<L> generateLinesForEdges(Digraph g) {
        // One line per model edge, keyed by source and destination vertex ids; parallel edges give
        // duplicate lines.
        List<L> lines = new ArrayList<>();
        for(Digraph.E e: g.getEdges()) {
            lines.add(new L(e.getSrc().getId(), e.getDst().getId()));
        }
        return lines;
    }

    private List<P> selectPointsInBounds(Collection<P> points, R bounds) {
        // Keeps the order of the input, which the following descending-weight sort then replaces.
        List<P> r = new ArrayList<>();
        for(P p: points) {
            if(bounds.contains(p)) {
                r.add(p);
            }
        }
        return r;
    }

    
    private void determineVerticesWeights(Digraph g) {
        // The extreme sentinels make the first non-null weight both the minimum and the maximum;
        // if no vertex has a weight, the maximum stays below the minimum and every weight becomes
        // 0.0.
        double minweight = Double.MAX_VALUE;
        double maxweight = -Double.MAX_VALUE;
        for(V v: g.getVertices()) {
            if(v.getWeight() != null) {
                if(v.getWeight() < minweight) {
                    minweight = v.getWeight();
                }
                if(v.getWeight() > maxweight) {
                    maxweight = v.getWeight();
                }
            }
        }

        // weight distribution: normalize to [0..1]
        for(V v: g.getVertices()) {
            if(v.getWeight() != null) {
                // Min-max scaling: weights 2, 5 and 8 become 0.0, 0.5 and 1.0; when all weights
                // are equal the denominator would be zero, so each becomes 0.0 instead.
                v.setWeight(maxweight > minweight ? (v.getWeight() - minweight) / (maxweight - minweight) : 0.0);
            }
            else {
                v.setWeight(0.0);
            }
        }

        // node score: edge betweenness
        if(g.getEdgeCount() <= 5000) {  // limit to avoid long computations
            model.computeEdgeBetweenness();

            // normalize vertex centrality score
            double max_vcscore = -Double.MAX_VALUE;
            for(V v: g.getVertices()) {
                if(v.getVertexCentralityScore() > max_vcscore) {
                    max_vcscore = v.getVertexCentralityScore();
                }
            }
            for(V v: g.getVertices()) {
                // Each vertex is normalized against the largest centrality score found in the loop
                // above.
                v.normalizeVertexCentralityScore(max_vcscore);
            }

            // merge betweenness score with weight
            for(V v: g.getVertices()) {
                // Blends the two scores 30/70: a normalized weight of 0.5 and a centrality of 1.0
                // give 0.15 + 0.7 = 0.85.
                v.setWeight(0.3 * v.getWeight() + 0.7 * v.getVertexCentralityScore());
            }
        }
        else {
            model.resetEdgeBetweennessScores();
        }
    }

    private P[] layoutVerticesBasedOnCentrality(Digraph g, double w, double h) {
        int cnt = g.getVertexCount();
        // The array is indexed by vertex index, not by rank, so ForceDirectedLayout gets each
        // vertex's starting point at that vertex's own position.
        P[] initial_points = new P[cnt];

        // index: sort vertices by descending centrality
        List<Integer> indices = g.getVertexIndexesByDescendingCentrality();
        // The ranking must cover every vertex exactly once; otherwise some array slots would stay
        // null.
        Assert.a(indices.size() == cnt);

        // spiral outward from the center
        double d = Math.sqrt(w * h / cnt);
        // The spiral step is the side of a square cell holding one vertex: 9 vertices in a 1 x 1
        // area give 1/3. An empty graph yields an infinite step, but the loop then never runs and
        // an empty array is returned.
        double x0 = w / 2.0;
        double y0 = h / 2.0;
        int dir = 0;  // 0=right, 1=down, 2=left, 3=up
        int dir_change_count = 0;
        int requested_inline = 1;
        int inline = 0;
        for(int i = 0; i < cnt; i++) {
            int vertex_index = indices.get(i);
            // The highest-centrality vertex goes to the centre, and each following vertex one step
            // further along the spiral.
            initial_points[vertex_index] = new P(g.getVertexByIndex(vertex_index).getId(), x0, y0);
            switch(dir) {
            // Direction 3 (up) falls through to default, which decreases y.
            default:
                y0 -= d;
                break;
            case 0:
                x0 += d;
                break;
            case 1:
                y0 += d;
                break;
            case 2:
                x0 -= d;
                break;
            }

            inline++;
            // Every two turns the run grows by one, giving runs of 1, 1, 2, 2, 3, 3 steps: right,
            // down, left left, up up, right right right, and so on, so the points wind outward
            // around the centre.
            if(inline == requested_inline) {
                // next pattern
                dir = (dir + 1) % 4;
                dir_change_count++;
                if(dir_change_count % 2 == 0) {
                    // we turned twice, now the next gen will be longer by one unit
                    requested_inline++;
                }
                inline = 0;
            }
        }

        return initial_points;
    }
}
