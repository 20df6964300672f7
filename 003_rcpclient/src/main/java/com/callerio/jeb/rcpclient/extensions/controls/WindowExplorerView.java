/*
 * Shows the children of a unit as tiles inside a vertically scrolling SWT composite. Each
 * top-level child becomes either a folder group, which holds small previews of up to four of its
 * own children, or a file tile, which holds a preview control above a name label. The constructor
 * builds the content once. Later callers change the layout, preview type or filter and then call
 * updateContent, which reuses the existing tiles while they still match the unit's children
 * one-to-one by position and otherwise falls back to fullRefresh, which disposes and rebuilds
 * every control. Depending on the PreviewType, units may be processed just to obtain a preview,
 * which is then shown as a document fragment, an image canvas, a raw text dump or the unit's icon.
 * Double-clicking a folder makes it the view's unit and fires the unit-modified listeners;
 * double-clicking a file tile processes the unit and opens it through the part manager.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import com.google.common.net.MediaType;
import com.callerio.jeb.client.api.IUnitTextFragment;
import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.output.IGenericDocument;
import com.callerio.jeb.core.output.IUnitDocumentPresentation;
import com.callerio.jeb.core.output.IUnitFormatter;
import com.callerio.jeb.core.output.table.ITableDocument;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.impl.HexDumpDocument;
import com.callerio.jeb.core.output.tree.INode;
import com.callerio.jeb.core.output.tree.ITreeDocument;
import com.callerio.jeb.core.units.IBinaryUnit;
import com.callerio.jeb.core.units.IDuplicatedUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.UnknownBinaryUnit;
import com.callerio.jeb.core.units.codeobject.ICodeObjectUnit;
import com.callerio.jeb.core.units.impl.ContainerUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.WebImageViewer;
import com.callerio.jeb.rcpclient.handlers.HandlerUtil;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;
import com.callerio.jeb.rcpclient.parts.units.AbstractDataFrameFragment;
import com.callerio.jeb.rcpclient.parts.units.AbstractTextFragment;
import com.callerio.jeb.rcpclient.parts.units.AbstractUnitFragment;
import com.callerio.jeb.rcpclient.parts.units.BinaryDataFragment;
import com.callerio.jeb.rcpclient.parts.units.IDocumentBasedFragment;
import com.callerio.jeb.rcpclient.parts.units.SwitchableTextFragment;
import com.callerio.jeb.rcpclient.parts.units.TableFragment;
import com.callerio.jeb.rcpclient.parts.units.TextFragment;
import com.callerio.jeb.rcpclient.parts.units.TreeFragment;
import com.callerio.jeb.rcpclient.parts.units.codeobject.CodeLoaderInfoFragment;
import com.callerio.jeb.rcpclient.util.Extensions;
import com.callerio.jeb.rcpclient.util.regex.IPattern;
import com.callerio.jeb.rcpclient.util.regex.SimplePattern;
import com.callerio.jeb.util.encoding.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * A {@link ScrolledComposite} displaying a unit's children in a tile form.
 */
public class WindowExplorerView extends ScrolledComposite {

    /**
     * A 'line count threshold', in the sense that beyond N lines in a dump, we stop counting lines for the preview
     */
    private static final int LIST_MAX_LINES = 15;

    /**
     * A default estimate of a text label's height, in pixels.
     */
    private static final int DEFAULT_TEXT_HEIGHT = 15;

    private static final boolean DEBUG_SHOW_BACKGROUNDS = false;

    /**
     * A set of enums representing the various layouts for the Windows Explorer.
     * 
     * 
     */
    public enum WindowLayout {
        /**
         * List layout
         */
        LIST(150, false),

        /**
         * Small grid
         */
        SMALL_GRID(80),

        /**
         * Large grid
         */
        LARGE_GRID(150);

        private static final int MARGIN = 3;
        /**
         * Spacing between top-level tiles; nested composites such as folder groups use SPACING_x,
         * which equals the margin.
         */
        private static final int SPACING_0 = 20;
        private static final int SPACING_x = MARGIN;

        /**
         * Tile edge in pixels at level 0; nested previews get roughly half of it, see
         * getAvailableSize.
         */
        private final int height;
        /**
         * True for the two grid layouts, which wrap fixed-size cells in rows; false for LIST,
         * which uses a GridLayout where a tile may span four columns.
         */
        private final boolean square;

        WindowLayout(int height) {
            this.height = height;
            this.square = true;
        }

        WindowLayout(int height, boolean square) {
            this.height = height;
            this.square = square;
        }

        /**
         * main selects the wide spacing used between top-level tiles; folder groups pass false. In
         * square layouts pack is turned off, so children are not each shrunk to their own
         * preferred size.
         */
        private void setLayout(Composite c, boolean main) {
            if(square) {
                RowLayout r = UIUtil.createRowLayout(false, true);
                r.pack = false;
                r.marginLeft = MARGIN;
                r.marginRight = MARGIN;
                r.marginBottom = MARGIN;
                r.marginTop = MARGIN;
                r.spacing = main ? SPACING_0 : SPACING_x;
                c.setLayout(r);
            }
            else {
                GridLayout g = UIUtil.setStandardLayout(c, 4, 0, MARGIN);
                g.verticalSpacing = main ? SPACING_0 : SPACING_x;
            }
        }

        /**
         * Level 0 tiles get the full height; any nested level gets half of it minus a small
         * margin, 4 pixels for square layouts and 10 for LIST. Example: SMALL_GRID gives 80 at
         * level 0 and 80/2-4 = 36 below it; LIST gives 150/2-10 = 65 for nested tiles.
         */
        private int getAvailableSize(int level) {
            int minimargins = square ? 4 : 10;
            switch(level) {
            case 0:
                return height;
            default:
                return height / 2 - minimargins;
            }
        }

        /**
         * In square layouts the cell is size wide and size plus the label allowance tall, e.g.
         * SMALL_GRID at level 0 with a 30-pixel label gives RowData(80, 110). In LIST the control
         * fills horizontally, and when useAllSpace is set it spans four columns, so document
         * previews and folder groups take a whole row.
         */
        private void setLayoutData(Control c, int level, int maxLabelHeight, boolean useAllSpace) {
            if(square) {
                int size = getAvailableSize(level);
                c.setLayoutData(new RowData(size, size + maxLabelHeight));
            }
            else {
                GridData layoutData = UIUtil.createGridDataFillHorizontally();
                if(useAllSpace)
                    layoutData.horizontalSpan = 4;
                c.setLayoutData(layoutData);
            }
        }

        /**
         * Maximum length of a folder title, scaled from 18 characters for a 150-pixel tile:
         * SMALL_GRID gives 80*18/150 = 9 with integer division, LARGE_GRID gives 18. LIST returns
         * -1, which FolderWidget treats as no limit.
         */
        private int getMaxGroupName() {
            if(!square)
                return -1;
            return height * 18 / 150;
        }
    }

    /**
     * In what mode will we display previews of units?
     * 
     *
     */
    public enum PreviewType {
        /**
         * Display all units likely to return a useful string or image.
         */
        All,

        /**
         * Only involve image files.
         */
        Image
    }

    /**
     * Notified by setUnit with an Event whose widget is this view and whose data is the new unit.
     */
    private List<Listener> unitModifiedListeners = new ArrayList<>();
    /**
     * Unit whose children are shown; setUnit replaces it, but the tiles change only on a later
     * updateContent or fullRefresh.
     */
    private IUnit unit;
    private IRcpClientContext context;
    /**
     * The scrolled content composite; the top-level tiles are its direct children unless cs is in
     * use.
     */
    private Composite c;

    /**
     * Non-null only while the unit has at least MAX_ITEM_PER_COMPOSITE children: the tiles are
     * then spread over these sub-composites, stacked vertically in c, with up to 1000 child
     * positions each.
     */
    private Composite[] cs;
    private static final int MAX_ITEM_PER_COMPOSITE = 1000;

    /**
     * Read by every ImageCanvas at each paint, so a change appears on the next redraw or when a
     * layout update finds it differs from the last paint.
     */
    private boolean zoom = false;

    /**
     * Tallest label among the level-0 file tiles; in square layouts these tiles add it to their
     * cell height so that all cells have equal height. fullRefresh resets it and updateContent
     * recomputes it.
     */
    private int maxLabelHeight = DEFAULT_TEXT_HEIGHT;

    // configurable fields;
    private WindowLayout windowLayout = WindowLayout.SMALL_GRID; // ie, small grid
    private PreviewType previewType = PreviewType.Image; // image preview only
    /**
     * Matched against the name of each top-level child in addFile; a child that fails the match
     * gets no tile.
     */
    private IPattern pattern = new SimplePattern(""); // filter : no criteria

    // when set, the next content update disposes and rebuilds all controls
    private boolean fullRefresh = false;

    /**
     * Create an explorer
     * 
     * @param parent
     * @param unit
     * @param context
     */
    public WindowExplorerView(Composite parent, IUnit unit, IRcpClientContext context) {
        super(parent, SWT.V_SCROLL);
        c = new Composite(this, SWT.NONE);
        setContent(c);
        // Together with setMinSize in autoSize, expanding the content to the viewport makes its
        // width follow the view, so tiles wrap into rows and only the vertical scroll bar is
        // needed.
        setExpandHorizontal(true);
        setExpandVertical(true);

        // Wrapping rows change their total height when the width changes, so each resize
        // recomputes the content's minimum size.
        addListener(SWT.Resize, event -> autoSize());

        // Both fields must be set before updateContent runs, because it reads them; on this first
        // call c is empty, so it always takes the fullRefresh path.
        this.context = context;
        this.unit = unit;

        updateContent();
    }

    /**
     * Asks c for its preferred size at the current viewport width; the height it returns becomes
     * the scrollable extent.
     */
    private void autoSize() {
        int width = getClientArea().width;
        setMinSize(c.computeSize(width, SWT.DEFAULT));
    }

    /**
     * Changes the view's unit and notifies the registered unit-modified listeners.
     * 
     * @param unit
     * @param notify
     */
    public void setUnit(IUnit unit, boolean notify) {
        // Listeners run synchronously in registration order, and each one receives its own Event.
        this.unit = unit;
        for(Listener l : unitModifiedListeners)  {
            Event ev = new Event();
            ev.widget = this;
            ev.data = unit;
            l.handleEvent(ev);
        }
    }

    /**
     * Refresh the content without disposing existing controls, if possible.
     */
    public void updateContent() {
        // The content may be rebuilt, so the view scrolls back to the top first.
        setOrigin(0, 0);
        // Reapplied on every update so that a changed windowLayout reaches the main composite even
        // when the tiles are reused.
        windowLayout.setLayout(c, true);
        Control currentChildren[] = c.getChildren();
        List<? extends IUnit> children = unit.getChildren();
        // The existing tiles are discarded when a rebuild is pending from setPreviewType or
        // setFilterText, when the view is empty, when the number of children and controls differ,
        // or when there are enough children to need sub-composites.
        if(fullRefresh || currentChildren.length == 0 || children.size() != currentChildren.length || children.size() >= MAX_ITEM_PER_COMPOSITE) {
            fullRefresh();
            fullRefresh = false;
        }
        else {
            // Label heights are recomputed against the current layout before any tile gets layout
            // data, because every level-0 file tile uses the maximum.
            maxLabelHeight = 0;
            for(int i = 0; i < children.size(); i++) {
                if(currentChildren[i] instanceof FileWidget)
                    maxLabelHeight = Math.max(maxLabelHeight, ((FileWidget)currentChildren[i]).getLabelHeight(true));
            }

            // Tiles are matched to children by position. Any mismatch in control type or unit
            // identity abandons reuse, rebuilds everything and returns at once, so no partly
            // updated state gets sized.
            for(int i = 0; i < children.size(); i++) {
                IUnit child = children.get(i);
                if(currentChildren[i] instanceof Group) {
                    Group group = (Group)currentChildren[i];
                    // The Group is not itself an IUnitWidget; FolderWidget stores itself on the
                    // group under this key so the widget can be found from the control.
                    IUnitWidget unitWidget = (IUnitWidget)group.getData("FolderWidget");
                    if(child == unitWidget.getUnit())
                        unitWidget.updateLayout();
                    else {
                        fullRefresh();
                        return;
                    }

                    List<? extends IUnit> grandChildren = child.getChildren();
                    Control currentGrandChildren[] = group.getChildren();
                    // A folder shows at most four previews. Fewer than four grandchildren must
                    // match the controls one-to-one; four or more need exactly four controls.
                    // Example: 7 grandchildren with 4 controls passes, but 2 grandchildren with 3
                    // controls forces a rebuild.
                    if((grandChildren.size() < 4 && currentGrandChildren.length != grandChildren.size()) || grandChildren.size() >= 4 && currentGrandChildren.length != 4) {
                        fullRefresh();
                        return;
                    }

                    // Grandchild previews are compared in order and by identity, and each matching
                    // preview is resized for the current layout.
                    for(int j = 0; j < currentGrandChildren.length; j++) {
                        IUnit grandChild = grandChildren.get(j);
                        if(currentGrandChildren[j] instanceof FileWidget) {
                            if(grandChild == ((FileWidget)currentGrandChildren[j]).getUnit()) {
                                ((FileWidget)currentGrandChildren[j]).updateLayout();
                            }
                            else {
                                fullRefresh();
                                return;
                            }
                        }
                        else {
                            fullRefresh();
                            return;
                        }
                    }
                }
                else if(currentChildren[i] instanceof FileWidget) {
                    if(child != ((FileWidget)currentChildren[i]).getUnit()) {
                        fullRefresh();
                        return;
                    }
                    ((FileWidget)currentChildren[i]).updateLayout();
                }
                else {
                    fullRefresh();
                    return;
                }
            }
            // On this path nothing was created or disposed; only the sizes and the layout are
            // redone.
            autoSize();
            c.requestLayout();
        }
    }

    /**
     * Example: 2500 children give ceil(2500/1000.0) = 3 sub-composites in a one-column grid, and
     * each one uses the tile layout itself. With fewer than 1000 children the tiles go directly
     * into c.
     */
    private void initializeSubComposites() {
        int childrenSize = unit.getChildren().size();
        if(childrenSize >= MAX_ITEM_PER_COMPOSITE) {
            c.setLayout(new GridLayout(1, true));
            cs = new Composite[(int)Math.ceil(childrenSize / (double)MAX_ITEM_PER_COMPOSITE)];
            for(int i = 0; i < cs.length; i++) {
                cs[i] = new Composite(c, SWT.NONE);
                windowLayout.setLayout(cs[i], true);
                cs[i].setLayoutData(UIUtil.createGridDataFillHorizontally());
            }
        }
        else {
            windowLayout.setLayout(c, true);
        }
    }

    /**
     * A child at position i goes to sub-composite i/1000, e.g. child 1999 to cs[1] and child 2000
     * to cs[2]. Positions count every child, including those the filter hides.
     */
    private Composite getParentComposite(int i) {
        if(cs == null)
            return c;
        return cs[(int)(i / (double)MAX_ITEM_PER_COMPOSITE)];
    }

    /**
     * Runs after all tiles exist, so each tile's layout data uses the final maxLabelHeight. Folder
     * groups are skipped because a Group is not an IUnitWidget; their layout data was set when
     * they were built.
     */
    private void updateAllLayouts() {
        if(cs == null) {
            for(Control child : c.getChildren()) {
                if(child instanceof IUnitWidget)
                    ((IUnitWidget)child).updateLayout();
            }
        }
        else {
            for(Composite subComposite : cs) {
                for(Control child : subComposite.getChildren()) {
                    if(child instanceof IUnitWidget)
                        ((IUnitWidget)child).updateLayout();
                }
            }
        }
    }

    /**
     * Refresh all controls
     */
    public void fullRefresh() {
        // Disposing the top-level children also disposes any sub-composites and every nested tile
        // and preview.
        for(Control child : c.getChildren()) {
            if(!child.isDisposed())
                child.dispose();
        }
        // Cleared so that getParentComposite cannot target the disposed sub-composites;
        // initializeSubComposites creates new ones only when they are needed.
        cs = null;
        setOrigin(0, 0);
        maxLabelHeight = 0;

        initializeSubComposites();
        for(int i = 0; i < unit.getChildren().size(); i++) {
            // Processes the child first, when the preview type calls for it, so the tile built
            // next can show its content.
            checkIsProcessed(unit.getChildren().get(i));

            // addFile() will set the layout data.
            IUnitWidget item = addFile(getParentComposite(i), unit.getChildren().get(i), context, 0, null);
            // addFile returns null for children the filter rejects.
            if(item != null)
                maxLabelHeight = Math.max(item.getLabelHeight(false), maxLabelHeight);
        }

        // Level-0 file tiles get their layout data here, once maxLabelHeight covers every label.
        updateAllLayouts();
        autoSize();
        c.requestLayout();
    }

    /**
     * Whether image previews smaller than their tile are scaled up.
     * 
     * @return
     */
    public boolean isZoom() {
        return zoom;
    }

    /**
     * No redraw is started here; canvases pick up the value when they next paint or lay out.
     */
    public void setZoom(boolean zoom) {
        this.zoom = zoom;
    }

    public WindowLayout getWindowLayout() {
        return windowLayout;
    }

    public void setWindowLayout(WindowLayout windowLayout) {
        // Takes effect at the next updateContent, which reapplies the layouts and the layout data.
        this.windowLayout = windowLayout;
    }

    public PreviewType getPreviewType() {
        return previewType;
    }

    public void setPreviewType(PreviewType previewType) {
        if(this.previewType != previewType) {
            // existing previews no longer match the new preview type: rebuild them on the next update
            fullRefresh = true;
        }
        this.previewType = previewType;
    }

    /**
     * Returns false and leaves the rebuild flag unchanged when the pattern throws
     * PatternSyntaxException; on success the tiles are rebuilt at the next updateContent.
     */
    public boolean setFilterText(String filterString) {
        try {
            pattern.setPattern(filterString);
        }
        catch(PatternSyntaxException e) {
            // regex error, invalid expression.
            return false;
        }
        fullRefresh = true;
        return true;
    }

    /**
     * One instance is shared by a folder group and all the previews inside it, so a double-click
     * on any of them moves into that folder.
     */
    private class DblClickGoTo implements MouseListener {

        private IUnit currentUnit;

        public DblClickGoTo(IUnit currentUnit) {
            this.currentUnit = currentUnit;
        }

        @Override
        public void mouseUp(MouseEvent e) {
        }

        @Override
        public void mouseDown(MouseEvent e) {
        }

        @Override
        public void mouseDoubleClick(MouseEvent e) {
            // Instead of processing the unit, just place it as the view's unit.
            setUnit(currentUnit, true);
        }

    }

    /**
     * Common view of folder and file tiles, used to update their layouts in place.
     */
    private interface IUnitWidget {
        public IUnit getUnit();

        public int getLabelHeight(boolean compute);

        public void updateLayout();
    }

    // this is the entry point to each Window Explorer's item, and continues with file, folder..
    private IUnitWidget addFile(Composite parent, IUnit child, IRcpClientContext context, int level, MouseListener mouseListener) {
        // The filter applies only to top-level children; previews inside a folder are never
        // filtered.
        if(level == 0 && pattern != null && !pattern.match(child.getName()))
            return null;

        // A child counts as a folder when it is a container or has children, but only at level 0;
        // nested units are always shown as files, so nesting stops after one level.
        if(level == 0 &&
                (child instanceof ContainerUnit || !child.getChildren().isEmpty())) {
            // folder
            mouseListener = new DblClickGoTo(child);
            FolderWidget group = new FolderWidget(parent, SWT.NONE, child, mouseListener);
            if(level == 0) {
                // At most four children are previewed. Their level is the folder's child count,
                // which is non-zero here, so each one is built as a small nested file tile with
                // the folder's listener.
                for(int i = 0; i < child.getChildren().size() && i < 4; i++) {
                    checkIsProcessed(child.getChildren().get(i));
                    addFile(group.group, child.getChildren().get(i), context, child.getChildren().size(), mouseListener);
                }
            }
            return group;
        }

        // single file (not folder)
        FileWidget childComposite = new FileWidget(parent, SWT.NONE, child, level, mouseListener);
        // Nested tiles set their layout data right away; level-0 tiles wait until the shared label
        // height is known.
        if(level != 0) {
            childComposite.updateLayout();
        }
        return childComposite;
    }

    /**
     * Processes the unit only when the current preview type would preview it. Returns whether the
     * unit is processed afterwards, so a unit that stays unprocessed yields false and
     * displayPreview shows its icon.
     */
    private boolean checkIsProcessed(IUnit unit) {
        if(!unit.isProcessed() && shouldProcess(unit)) {
            unit.process();
        }
        return unit.isProcessed();
    }

    /**
     * In Image mode a binary unit qualifies when its media type is an image type, or when the MIME
     * type found from its content has "image" as its top-level type: "image/png" splits into
     * ["image", "png"]. A value without exactly one slash is rejected.
     */
    private boolean shouldProcess(IUnit unit) {
        switch(previewType) {
        case All:
            return true;
        case Image:
            if(unit instanceof IBinaryUnit) {
                MediaType mt = UnitPartManager.getMediaTypeForUnit(unit);
                if(mt.is(MediaType.ANY_IMAGE_TYPE))
                    return true;

                // content-based detection: also catches images whose media type was not recognized
                String mimeType = MimeType.determineFromContent(((IBinaryUnit)unit).getInput());
                if(mimeType == null)
                    return false;
                String[] parts = mimeType.split("/");
                if(parts.length != 2)
                    return false;
                try {
                    return parts[0].equals("image");
                }
                catch(IllegalArgumentException e) {
                    return false;
                }
            }
            return false;
        default:
            return false;
        }
    }

    /**
     * Wraps an SWT Group instead of extending it; the group points back to this widget through
     * setData.
     */
    private class FolderWidget implements IUnitWidget {
        private final Group group;
        private final String groupName;
        private final IUnit unit;

        public FolderWidget(Composite parent, int style, IUnit child, MouseListener mouseListener) {
            group = new Group(parent, SWT.NONE);
            group.setData("FolderWidget", this);
            if(mouseListener != null)
                group.addMouseListener(mouseListener);
            unit = child;
            groupName = child.getName();
            updateLayout();
        }

        @Override
        public void updateLayout() {
            // Layout data left from the previous layout kind is dropped before the group's layout
            // is replaced; the nested tiles set new data in their own updateLayout, which
            // updateContent calls afterwards.
            for(Control child : group.getChildren())
                child.setLayoutData(null);
            // The group needs a shortened version of the group name because it may otherwise stretch.
            int maxGroupName = windowLayout.getMaxGroupName();
            // Example: in SMALL_GRID the limit is 9, so "library_files" (13 characters) is shown
            // as "librar..." and the full name moves to the tooltip.
            if(maxGroupName != -1 && groupName.length() > maxGroupName) {
                group.setText(groupName.substring(0, maxGroupName - 3) + "...");
                group.setToolTipText(groupName);
            }
            else {
                group.setText(groupName);
                group.setToolTipText(null);
            }
            windowLayout.setLayout(group, false);

            // A folder group takes a whole row in LIST, and in square layouts a level-0 cell with
            // the default label allowance.
            windowLayout.setLayoutData(group, 0, DEFAULT_TEXT_HEIGHT, true);
        }

        @Override
        public IUnit getUnit() {
            return unit;
        }

        @Override
        public int getLabelHeight(boolean compute) {
            // no height
            return 0;
        }
    }

    /**
     * A tile that stacks its preview control, if there is one, above the name label in a grid
     * layout, sized for its level.
     */
    private class FileWidget extends Composite implements IUnitWidget {

        private final IUnit unit;

        private Label l;
        /**
         * Owned by this tile and disposed together with it; null for top-level tiles.
         */
        private Font minifont = null;

        /**
         * Set when the preview is a document-style control, so that in LIST the tile spans the
         * whole row.
         */
        private boolean useAllSpace = false;

        private int level, /* preset width */preferredWidth, labelHeight, /* height allowed for preview */previewHeight;

        /**
         * Reapplies the preview control's height hint whenever previewHeight changes; whichever
         * method created the preview sets it, and it stays null when there is no preview.
         */
        private Runnable preferredHeightCallback;

        public FileWidget(Composite parent, int style, IUnit unit, int level, MouseListener mouseListener) {
            super(parent, style);
            this.unit = unit;
            this.level = level;

            GridLayout layout = UIUtil.setStandardLayout(this, 1, 0, 0);
            layout.verticalSpacing = 0;

            // Tiles outside a folder open their unit on double-click; tiles inside a folder
            // receive the folder's navigating listener instead.
            if(mouseListener == null) {
                mouseListener = new MouseAdapter() {
                    @Override
                    public void mouseDoubleClick(MouseEvent e) {
                        IUnit u = unit;
                        if(HandlerUtil.processUnit(getShell(), context, u, false)) {
                            // When processing has replaced an unknown binary unit, the disposed
                            // original is swapped for the recognized unit before it is opened;
                            // nothing opens if there is none.
                            if(u.isDisposed() && u instanceof UnknownBinaryUnit) {
                                u = ((UnknownBinaryUnit)u).getKnownUnit();
                                if(u == null)
                                    return;
                            }
                            context.getPartManager().create(u, true);
                        }
                    }

                };
            }

            // The preview sizes must be known before displayPreview, because the preview creators
            // run the height callback immediately.
            updatePreferredHeight();
            displayPreview(style, unit, mouseListener);

            // unit name
            l = new Label(this, level == 0 ? SWT.CENTER | SWT.WRAP : SWT.NONE);
            l.setText(unit.getName());
            l.setToolTipText(unit.getName());
            if(mouseListener != null) {
                addMouseListener(mouseListener);
                l.addMouseListener(mouseListener);
            }

            // Nested labels use the font scaled to 80% and truncated, e.g. 10 points becomes 8 and
            // 9 becomes 7.
            if(level != 0) {
                Font oldFont = l.getFont();
                FontData fontdata[] = oldFont.getFontData();
                if(fontdata != null) {
                    for(FontData f : fontdata)
                        f.setHeight((int)(f.getHeight() * 0.80));
                    minifont = new Font(getDisplay(), fontdata);
                    l.setFont(minifont);
                    addDisposeListener(e -> minifont.dispose());
                }
            }

            l.setLayoutData(UIUtil.createGridDataFillHorizontally());

            updateLabel();
        }

        /**
         * Stores the height the name needs when wrapped to this level's tile width; in a narrow
         * tile a long name can take several lines.
         */
        private void updateLabel() {
            Point size = l.computeSize(windowLayout.getAvailableSize(level), SWT.DEFAULT);
            labelHeight = size.y;
        }

        /**
         * Tries, in order: the icon for a unit that stays unprocessed; in All mode, the unit's
         * default document presentation and then a code-object info view; for binary units, a WebP
         * image through the browser-based viewer, another image type decoded into an Image, and in
         * All mode a UTF-8 text dump; finally the unit's icon.
         */
        private Control displayPreview(int style, IUnit unit, MouseListener mouseListener) {
            // A duplicate is previewed through its original, while the tile still holds and names
            // the duplicate.
            if(unit instanceof IDuplicatedUnit)
                unit = ((IDuplicatedUnit)unit).getOriginal();

            if(!checkIsProcessed(unit)) {
                return displayIcon(unit, style, mouseListener);
            }
            if(previewType == PreviewType.All) {
                Control rep = getDefaultRepresentation(unit, context);
                if(rep instanceof IDocumentBasedFragment && rep instanceof IUnitTextFragment) {
                    setTextLayoutData(rep, (ITextDocument)((IDocumentBasedFragment)rep).getDocument(), level);
                    return rep;
                }
                else if(rep instanceof TableFragment) {
                    setTableLayoutData((TableFragment)rep, (ITableDocument)((IDocumentBasedFragment)rep).getDocument(), level);
                    return rep;
                }
                else if(rep instanceof TreeFragment) {
                    setTreeLayoutData((TreeFragment)rep, (ITreeDocument)((IDocumentBasedFragment)rep).getDocument(), level);
                    return rep;
                }
            }
            if(previewType == PreviewType.All && unit instanceof ICodeObjectUnit) {
                CodeLoaderInfoFragment infoview = new CodeLoaderInfoFragment(this, SWT.NONE, context, (ICodeObjectUnit)unit);
                setDataFrameLayoutData(infoview, level);
                return infoview;
            }

            // try to display image otherwise display icon
            if(unit instanceof IBinaryUnit) {
                MediaType mt = UnitPartManager.getMediaTypeForUnit(unit);
                // WebP images are decoded asynchronously. The viewer hands back an Image later,
                // and the canvas is then moved first among the tile's children, above the label,
                // before the tile is laid out again. Without a usable browser the icon is shown.
                if(((IBinaryUnit)unit).getMimeType().equals("image/webp")) {
                    try {
                        if(UIUtil.canUseBrowser(this)) {
                            WebImageViewer.WebpDocument webpDoc = new WebImageViewer.WebpDocument(context, (IBinaryUnit)unit);
                            new WebImageViewer(this, webpDoc, image -> {
                                ImageCanvas canvas = createImageCanvas(style, image, mouseListener);
                                canvas.moveAbove(null);
                                layout(true, true);
                            });
                            return null;
                        }
                        return displayIcon(unit, style, mouseListener);
                    }
                    catch(IOException e) {
                        // conversion failed, continue and try the raw document or the icon
                    }
                }
                else if(mt.is(MediaType.ANY_IMAGE_TYPE)) {
                    // The stream is closed by try-with-resources; any decoding failure falls
                    // through to the text dump or the icon.
                    try(InputStream stream = ((IBinaryUnit)unit).getInput().getStream()) {
                        Image img = new Image(getDisplay(), stream);
                        UIUtil.dbgImageResTrack(img);
                        return createImageCanvas(style, img, mouseListener);
                    }
                    catch(Exception e) {
                        // continue and try to display raw document
                    }
                }

                String unitName = unit.getName();
                // A raw text dump is tried only for names with no extension or with a known text
                // extension.
                if(previewType == PreviewType.All && (!Extensions.hasExtension(unitName) || Extensions.hasKnownTextDocumentExtension(unitName))) {
                    IInput input = ((IBinaryUnit)unit).getInput();
                    ITextDocument rawDoc = SwitchableTextFragment.buildDocument(input, "UTF-8");
                    TextFragment textdump = new TextFragment(this, SWT.NONE, context, unit, null, rawDoc, true);
                    setTextLayoutData(textdump, rawDoc, level);
                    return textdump;
                }
            }

            // just try to return the unit icon
            return displayIcon(unit, style, mouseListener);
        }

        /**
         * Decoded images belong to the canvas and are disposed with it; icons go through the other
         * overload with disposeOnClose false.
         */
        private ImageCanvas createImageCanvas(int style, final Image image, MouseListener mouseListener) {
            return createImageCanvas(style, image, mouseListener, true, false);
        }

        private ImageCanvas createImageCanvas(int style, final Image image, MouseListener mouseListener, boolean disposeOnClose, boolean alwaysZoom) {
            final ImageCanvas canvas = new ImageCanvas(this, style, image, disposeOnClose, alwaysZoom);

            // Gives the canvas a height hint equal to the current previewHeight and repaints it
            // when the zoom or the preview size differ from the last paint; always-zoom canvases
            // skip that check.
            this.preferredHeightCallback = () -> {
                GridData gdUnit = UIUtil.createGridDataFillHorizontally();
                gdUnit.heightHint = previewHeight;
                canvas.setLayoutData(gdUnit);
                if(!alwaysZoom && canvas.shouldRefresh())
                    canvas.redraw();
            };
            if(mouseListener != null)
                canvas.addMouseListener(mouseListener);

            // Run once now so the canvas has layout data from the start.
            preferredHeightCallback.run();
            return canvas;
        }

        @Override
        public IUnit getUnit() {
            return unit;
        }

        @Override
        public int getLabelHeight(boolean compute) {
            // When compute is false, the height stored by the last updateLabel is returned.
            if(compute)
                updateLabel();
            return labelHeight;
        }

        @Override
        public void updateLayout() {
            // Order matters: the label height first, then the preview height, which reruns the
            // preview's callback, and finally this tile's own layout data.
            updateLabel();
            updatePreferredHeight();

            // Nested tiles reserve the default label height; top-level tiles reserve the shared
            // maximum so that square cells have equal height.
            windowLayout.setLayoutData(this, level, level != 0 ? DEFAULT_TEXT_HEIGHT : maxLabelHeight, useAllSpace);
        }

        /**
         * Example: SMALL_GRID at level 0 gives width 80 and preview height 77; a nested tile gets
         * 36 and 36-15 = 21.
         */
        private void updatePreferredHeight() {
            int size = windowLayout.getAvailableSize(level);
            preferredWidth = size;
            if(level == 0)
                previewHeight = size - 3;
            else
                previewHeight = size - DEFAULT_TEXT_HEIGHT;

            if(this.preferredHeightCallback != null)
                this.preferredHeightCallback.run();
        }

        private ImageCanvas displayIcon(IUnit unit, int style, MouseListener mouseListener) {
            Image icon = UnitPartManager.getIconForUnit(unit);
            if(icon == null) {
                // fall back to the generic icon
                icon = UnitPartManager.getIconForUnit(null);
            }
            if(icon != null) {
                // Icons are not owned by the canvas and are always scaled to fit, up to three
                // times their size.
                ImageCanvas canvas = createImageCanvas(style, icon, mouseListener, false, true);
                canvas.setEnabled(false);
                return canvas;
            }
            return null;
        }

        private void setTextLayoutData(Control text, ITextDocument rawDoc, int level) {
            int nbLines = 16;
            int lineSize = DEFAULT_TEXT_HEIGHT + 5;
            if(level <= 1 && rawDoc.getAnchorCount() <= LIST_MAX_LINES) {
                if(text instanceof AbstractTextFragment)
                    lineSize = ((AbstractTextFragment)text).getViewer().getTextWidget().getLineHeight();
                nbLines = rawDoc.getDocumentPart(0, LIST_MAX_LINES).getLines().size() + 2;
            }

            setGenericLayoutData(text, nbLines, lineSize, level);
        }

        private void setDataFrameLayoutData(AbstractDataFrameFragment<?> ctl, int level) {
            ctl.setFilterVisibility(false, false);
            int nbLines = ctl.getRowCount() + 1;
            int lineSize = DEFAULT_TEXT_HEIGHT + 5;
            setGenericLayoutData(ctl, nbLines, lineSize, level);
        }

        private void setTableLayoutData(TableFragment ctl, ITableDocument rawDoc, int level) {
            ctl.setFilterVisibility(false, false);
            int nbLines = rawDoc.getRowCount() + 1;
            int lineSize = DEFAULT_TEXT_HEIGHT + 5;
            setGenericLayoutData(ctl, nbLines, lineSize, level);
        }

        private void setTreeLayoutData(TreeFragment ctl, ITreeDocument rawDoc, int level) {
            ctl.setFilterVisibility(false, false);
            int nbLines = getRowCount(rawDoc);
            int lineSize = DEFAULT_TEXT_HEIGHT + 5;
            setGenericLayoutData(ctl, nbLines, lineSize, level);
        }

        /**
         * Counts the tree rows visible at the document's initial expansion level and stops once
         * more than LIST_MAX_LINES have been counted. Example: 3 roots with 10 children each at
         * expansion level 1 count 3, then 13 after the first root and 23 after the second, which
         * returns early.
         */
        private int getRowCount(ITreeDocument rawDoc) {
            return getRowCount(rawDoc, rawDoc.getRoots(), 0, 0);
        }

        private int getRowCount(ITreeDocument rawDoc, List<? extends INode> nodes, int level, int size) {
            size += nodes.size();
            if(size > LIST_MAX_LINES || rawDoc.getInitialExpansionLevel() == level) {
                return size;
            }
            for(INode n : nodes) {
                size = getRowCount(rawDoc, n.getChildren(), level + 1, size);
                if(size > LIST_MAX_LINES)
                    return size;
            }
            return size;
        }

        /**
         * Marks the tile as using all space and sizes the control to previewHeight through the
         * callback, so later size changes are followed.
         */
        private void setGenericLayoutData(Control ctl, int nbLines, int lineSize, int level) {
            useAllSpace = true;

            preferredHeightCallback = () -> {
                GridData gdUnit = UIUtil.createGridDataFillHorizontally();
                gdUnit.heightHint = previewHeight;
                ctl.setLayoutData(gdUnit);
            };
            preferredHeightCallback.run();
        }

        /**
         * Create the default representation of this processed unit.
         * 
         * @param unit
         * @param context
         * @return
         */
        private Control getDefaultRepresentation(IUnit unit, IRcpClientContext context) {
            // text out
            IUnitFormatter unitFormatter = unit.getFormatter();
            // Uses the first presentation flagged as default. When there is none, or building it
            // throws, the method returns null and displayPreview moves on to its other cases.
            if(unitFormatter.getPresentationCount() == 0)
                return null;

            for(IUnitDocumentPresentation pres : unitFormatter.getPresentations()) {
                if(pres.isDefaultRepresentation()) {
                    try {
                        return getRepresentation(unit, context, pres);
                    }
                    catch(Exception e) {
                        return null;
                    }
                }
            }
            return null;
        }

        private Control getRepresentation(IUnit unit, IRcpClientContext context, IUnitDocumentPresentation pres) throws Exception {
            // The fragment chosen by document type becomes a child of this tile.
            AbstractUnitFragment<?> fragment = null;
            IGenericDocument doc = pres.getDocument();
            if(doc instanceof HexDumpDocument) {
                fragment = new BinaryDataFragment(this, SWT.NONE, context, unit, null, (HexDumpDocument)doc);
            }
            else if(doc instanceof ITextDocument) {
                fragment = new TextFragment(this, SWT.NONE, context, unit, null, (ITextDocument)doc, true);
            }
            else if(doc instanceof ITableDocument) {
                fragment = new TableFragment(this, SWT.NONE, context, unit, (ITableDocument)doc, null);
            }
            else if(doc instanceof ITreeDocument) {
                fragment = new TreeFragment(this, SWT.NONE, context, unit, (ITreeDocument)doc, null);
            }
            else {
                // No fragment takes this document, so it is disposed here.
                doc.dispose();
                return null;
            }

            wrapDocumentFragment(fragment);
            return fragment;
        }

        /**
         * Ties the document's lifetime to the fragment: disposing the tile disposes the fragment,
         * which then disposes the document.
         */
        private void wrapDocumentFragment(AbstractUnitFragment<?> fragment) {
            IGenericDocument doc = ((IDocumentBasedFragment)fragment).getDocument();
            fragment.addDisposeListener(e -> doc.dispose());
        }

        /**
         * Draws its image scaled into the tile's preview area. At every paint it reads the
         * parent's current sizes and the view's zoom flag, and it keeps them for shouldRefresh.
         */
        private class ImageCanvas extends Canvas {

            private FileWidget parent;

            private Image image = null;
            private int currentWidth, currentHeight;
            private boolean currentZoom;

            public ImageCanvas(FileWidget parent, int style, Image img, boolean disposeOnClose, boolean alwaysZoom) {
                // NO_BACKGROUND avoids flicker. The paint listener clears the damaged area itself
                // before it draws the image.
                super(parent, style | SWT.NO_BACKGROUND);
                this.parent = parent;

                // A null image leaves a blank canvas with no paint listener.
                if(img == null)
                    return;

                this.image = img;
                addPaintListener(e -> {
                    e.gc.fillRectangle(e.x, e.y, e.width, e.height);
                    Rectangle bounds = image.getBounds();

                    this.currentWidth = parent.preferredWidth;
                    this.currentHeight = parent.previewHeight;
                    this.currentZoom = zoom;

                    double ratio = UIUtil.getBestRatio(image, currentWidth, currentHeight);
                    // A ratio above 1 would enlarge the image. It is kept only when zoom is on or
                    // the canvas always zooms, and then capped at 3, e.g. 4.8 becomes 3.0 and
                    // turns a 16x16 icon into 48x48.
                    if(ratio > 1.0) {
                        if(!zoom && !alwaysZoom)
                            ratio = 1.0D;
                        else if(ratio > 3.0D)
                            ratio = 3.0D;
                    }

                    int finalWidth = (int)(bounds.width * ratio);
                    int finalHeight = (int)(bounds.height * ratio);

                    // The image is centered horizontally and aligned to the bottom, e.g. a 48x48
                    // image in an 80x77 area is drawn at (16, 29).
                    int destX = finalWidth < currentWidth ? (currentWidth - finalWidth) / 2 : 0;
                    int destY = finalHeight < currentHeight ? currentHeight - finalHeight : 0;
                    e.gc.drawImage(image,
                            0, 0, bounds.width, bounds.height,
                            destX, destY,
                            finalWidth, finalHeight);
                });

                // Only owned images are disposed here; icons are left alone.
                if(disposeOnClose)
                    addDisposeListener(e -> this.image.dispose());
            }

            /**
             * True when the zoom flag or the parent's preview size has changed since the last
             * paint.
             */
            public boolean shouldRefresh() {
                return this.currentZoom != zoom || this.currentWidth != parent.preferredWidth || this.currentHeight != parent.previewHeight;
            }
        }
    }

    /**
     * Add a listener to be notified upon a change in the view's unit.
     * 
     * @param listener
     */
    public void addUnitModifiedListener(Listener listener) {
        unitModifiedListeners.add(listener);
    }

    /**
     * Remove a previously registered listener.
     * 
     * @param listener
     */
    public void removeUnitModifiedListener(Listener listener) {
        // Removes one matching registration, as List.remove does.
        unitModifiedListeners.remove(listener);
    }
}
