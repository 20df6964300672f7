/*
 * A panel for browsing type hierarchies: it shows a read-only source address, a Lock checkbox, a
 * tree of the chain from the hierarchy root down to the entry type, and three tables listing the
 * interfaces, methods and fields of the type selected in the tree. setSource records the source
 * unit and address, then determineHierarchy gets the entry node and sets it as tree input. Setting
 * the tree selection fires the selection listener, which rebuilds the three tables through
 * updateOtherViewers. Double-clicking a tree node or table row jumps to that item's address in
 * sourceUnit. While locked, setSource changes nothing.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.ActionTypeHierarchyData;
import com.callerio.jeb.core.actions.Actions;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.tree.ICodeNode;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.core.units.code.ICodeClass;
import com.callerio.jeb.core.units.code.ICodeField;
import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.ICodeMethod;
import com.callerio.jeb.core.units.code.ICodeType;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.code.ISourceUnit;
import com.callerio.jeb.core.units.code.android.IDexUnit;
import com.callerio.jeb.rcpclient.AssetManagerOverlay;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.rcpclient.actions.GraphicalActionExecutor;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultStyledCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTreeViewer;
import com.callerio.jeb.rcpclient.extensions.viewers.IFilteredTreeContentProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.PatternTreeViewer;
import com.callerio.jeb.rcpclient.parts.units.code.CodeFragmentUtil;
import com.callerio.jeb.rcpclient.util.DataFrame;
import com.callerio.jeb.util.base.Couple;
import com.callerio.jeb.util.collect.ArrayUtil;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * View used to browse the type hierarchy of a class.
 */
public class TypeHierarchyView extends Composite {
    private static final ILogger logger = GlobalLog.getLogger(TypeHierarchyView.class);

    /**
     * May be null; the tree double-click listener is only registered when it is set, and navTo
     * does nothing without it.
     */
    RcpClientContext context;
    Display display;

    /**
     * Written only by setSource; sourceUnit is also the unit that navTo navigates in.
     */
    IInteractiveUnit sourceUnit;
    ITextDocument sourceDoc;
    long sourceItemId;
    String sourceAddress;

    Button wLockedSource;
    /**
     * When true, setSource returns false and keeps the current source; it is kept in step with the
     * Lock checkbox both ways.
     */
    boolean lockedSource;
    Text wSource;

    /**
     * Its input is a two-element array {root, entry}; the content provider reads only element 0.
     */
    FilteredTreeViewer ftviewer;
    /**
     * Each table's rows carry the code item as row data, which lets navTo get an address back from
     * a double-clicked row.
     */
    DataFrame dfInterfaces;
    DataFrameView dfvInterfaces;
    DataFrame dfMethods;
    DataFrameView dfvMethods;
    DataFrame dfFields;
    DataFrameView dfvFields;

    public TypeHierarchyView(Composite parent, RcpClientContext context) {
        super(parent, SWT.NONE);
        this.context = context;
        this.display = parent.getDisplay();

        UIUtil.setStandardLayout(this, 1, 0, 0);

        Composite c1 = UIUtil.createCompositeGrid(this, SWT.NONE, 1, 6, 0);

        UIUtil.createLabel(c1, "Source: ");
        // Shows the string that setSource resolved, which is also the address handed to
        // determineHierarchy.
        this.wSource = UIUtil.createTextboxInGrid(c1, SWT.READ_ONLY | SWT.BORDER, 100, 1, true, false);
        createControlWidgets(c1);

        // Create a new SashForm
        SashForm sash = new SashForm(this, SWT.VERTICAL);
        sash.setLayoutData(UIUtil.createGridDataFill(true, true));

        // First sashform: type tree and interfaces table
        SashForm sash1 = new SashForm(sash, SWT.HORIZONTAL);
        sash1.setLayoutData(UIUtil.createGridDataFill(true, true));

        // The two columns match keys 0 and 1 in LabelProvider.getStringAt.
        this.ftviewer = new PatternTreeViewer(sash1, SWT.FULL_SELECTION, new String[] { "Type", "Signature" }, null,
                true);
        this.ftviewer.getFilteredTreeWidget().setFilterVisibility(false);
        this.ftviewer.getFilteredTreeWidget().setLayoutData(UIUtil.createGridDataFill(true, true));
        this.ftviewer.displayTreeAsTable();
        this.ftviewer.setContentProvider(new ContentProvider());
        this.ftviewer.setLabelProvider(new LabelProvider());
        // No input has been set yet at this point; determineHierarchy expands the tree again after
        // each new input.
        this.ftviewer.expandAll();
        // A selection with no element gives a null node, and updateOtherViewers then shows three
        // empty tables.
        this.ftviewer.addSelectionChangedListener(e -> {
            ICodeNode node = null;
            TreeSelection sel = (TreeSelection) e.getSelection();
            if(sel != null) {
                node = (ICodeNode) sel.getFirstElement();
            }
            updateOtherViewers(node);
        });
        if(context != null) {
            ftviewer.addDoubleClickListener(e -> {
                navTo((TreeSelection) e.getSelection());
            });
        }

        this.dfInterfaces = new DataFrame("Interface", "Signature");
        this.dfvInterfaces = new DataFrameView(sash1, dfInterfaces, false);
        this.dfvInterfaces.disableFilters();
        this.dfvInterfaces.setLayoutData(UIUtil.createGridDataFillHorizontally());
        // Row data here is either the interface type or its implementing class, and navTo uses
        // whichever one was stored.
        this.dfvInterfaces.addDoubleClickListener(e -> {
            navTo((IStructuredSelection) dfvInterfaces.getSelection());
        });

        // Second sashform: two tables
        SashForm sash2 = new SashForm(sash, SWT.HORIZONTAL);
        sash2.setLayoutData(UIUtil.createGridDataFill(true, true));

        this.dfMethods = new DataFrame("Method", "Full name");
        this.dfvMethods = new DataFrameView(sash2, dfMethods, false);
        this.dfvMethods.setFilterVisibility(false);
        this.dfvMethods.setDisabledFilterToggle(true);
        this.dfvMethods.addDoubleClickListener(e -> {
            navTo((IStructuredSelection) dfvMethods.getSelection());
        });

        this.dfFields = new DataFrame("Field", "Type");
        this.dfvFields = new DataFrameView(sash2, dfFields, false);
        this.dfvFields.setFilterVisibility(false);
        this.dfvFields.setDisabledFilterToggle(true);
        this.dfvFields.addDoubleClickListener(e -> {
            navTo((IStructuredSelection) dfvFields.getSelection());
        });

        // Focus starts in the source box; the overrides below send later focus requests on this
        // composite to the tree widget instead.
        wSource.setFocus();
        wSource.forceFocus();

        // Disposal clears the source through resetSource, which goes through setSource and so has
        // no effect while locked.
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                TypeHierarchyView.this.resetSource();
            }
        });
    }

    /**
     * Gets the item from the first selected element: a table row's data or a tree node's object.
     * Navigation happens only when an item is found and context is set.
     */
    void navTo(IStructuredSelection sel) {
        ICodeItem item = null;
        if(sel != null && sel.getFirstElement() != null) {
            Object o = sel.getFirstElement();
            if(o instanceof DataFrame.Row) {
                item = (ICodeItem) ((DataFrame.Row) o).data;
            }
            else if(o instanceof ICodeNode) {
                item = ((ICodeNode) o).getObject();
            }
            if(item != null && context != null) {
                GraphicalActionExecutor.gotoAddress(context, sourceUnit, item.getAddress());
            }
        }
    }

    void createControlWidgets(Composite parent) {
        wLockedSource = UIUtil.createCheckbox(parent, "Lock", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The lock flag follows the checkbox state directly; setLockedSource covers
                // programmatic changes.
                lockedSource = wLockedSource.getSelection();
            }
        });
        wLockedSource.setToolTipText("Tick to prevent auto-refresh (disable the widget)");
    }

    @Override
    public boolean forceFocus() {
        // Both focus overrides forward to the filtered tree widget, so focusing the view lands on
        // the tree.
        return this.ftviewer.getFilteredTreeWidget().forceFocus();
    }

    @Override
    public boolean setFocus() {
        return this.ftviewer.getFilteredTreeWidget().setFocus();
    }

    /**
     * Rebuilds all three tables from the selected node. Clearing comes first so that rows from the
     * previous selection never remain, even when the node is null or has no class.
     */
    void updateOtherViewers(ICodeNode node) {
        dfInterfaces.clear();
        dfMethods.clear();
        dfFields.clear();

        if(node == null) {
            dfvInterfaces.refresh();
            dfvMethods.refresh();
            dfvFields.refresh();
            return;
        }

        ICodeItem item = node.getObject();
        ICodeClass c = null;
        // Only type items resolve to a class. Any other item, or a type without an implementing
        // class, leaves every table empty.
        if(item instanceof ICodeType t) {
            c = t.getImplementingClass();
        }

        if(c != null) {
            for(ICodeType i : c.getImplementedInterfaces()) {
                // Defaults to the interface type. It is replaced by the implementing class when
                // one exists, so that the icon and the navigation address come from the class.
                Object o = i;
                ICodeClass ic = i.getImplementingClass();
                if(ic != null) {
                    o = ic;
                }
                Image img = CodeFragmentUtil.getCodeNodeIcon2((ICodeItem) o, null);
                dfInterfaces.addRow(new DataFrame.Row(Arrays.asList(i.getName(), i.getSignature(true, false)), img, o));
            }
        }
        dfvInterfaces.refresh();

        if(c != null) {
            for(ICodeMethod m : c.getMethods()) {
                Image img = CodeFragmentUtil.getCodeNodeIcon2(m, null);
                // Built as the return type's signature, a single space, then the method's
                // signature.
                String sig = m.getReturnType().getSignature(true, false) + ' ' + m.getSignature(true, false);
                dfMethods.addRow(new DataFrame.Row(Arrays.asList(m.getName(), sig), img, m));
            }
        }
        dfvMethods.refresh();

        if(c != null) {
            for(ICodeField f : c.getFields()) {
                Image img = CodeFragmentUtil.getCodeNodeIcon2(f, null);
                String sig = f.getFieldType().getSignature(true, false);
                dfFields.addRow(new DataFrame.Row(Arrays.asList(f.getName(), sig), img, f));
            }
        }
        dfvFields.refresh();
    }

    public void setLockedSource(boolean locked) {
        // The early return skips a redundant checkbox update when the state is unchanged.
        if(lockedSource == locked) {
            return;
        }
        lockedSource = locked;
        wLockedSource.setSelection(locked);
    }

    public boolean isLockedSource() {
        return lockedSource;
    }

    public void resetSource() {
        // With a null unit and a zero id, setSource shows an empty string and determineHierarchy
        // clears the tree.
        setSource(null, null, 0, null);
    }

    public boolean setSource(IInteractiveUnit sourceUnit, ITextDocument sourceDoc, long sourceItemId,
            String sourceAddress) {
        // Returns false without touching any state while locked, and true after an update.
        if(lockedSource) {
            return false;
        }

        this.sourceUnit = sourceUnit;
        this.sourceDoc = sourceDoc;
        this.sourceItemId = sourceItemId;
        this.sourceAddress = sourceAddress;

        // Set the text box
        String s = "";

        // Precedence: a non-zero item id on a unit gives the unit's address for that item. If that
        // address is null, a hex form is used, for example id 255 becomes "Item: 0xFF". Otherwise
        // sourceAddress is used, and failing that an empty string.
        if(sourceUnit != null && sourceItemId != 0) {
            String addr = sourceUnit.getAddressOfItem(sourceItemId);
            if(addr != null) {
                s = addr;
            }
            else {
                s = Strings.ff("Item: 0x%X", sourceItemId);
            }
        }
        else if(sourceAddress != null) {
            s = sourceAddress;
        }

        wSource.setText(s);

        // The displayed string, rather than sourceAddress, is the address that gets resolved.
        determineHierarchy(s);
        return true;
    }

    private void determineHierarchy(String addr) {
        // Without a unit the tree input is cleared; the tables are cleared through the selection
        // change that this causes.
        if(sourceUnit == null || addr == null) {
            ftviewer.setInput(null);
            return;
        }

        logger.debug("Type Hierarchy: entry: %s", addr);

        ICodeNode entryNode = null;
        List<ICodeNode> segments = new ArrayList<>();

        // resolve the code unit backing the source unit
        ICodeUnit code = null;
        if(sourceUnit instanceof ICodeUnit codeUnit) {
            code = codeUnit;
        }
        else if(sourceUnit instanceof IDecompilerUnit decomp) {
            code = decomp.getCodeUnit();
        }
        else if(sourceUnit instanceof ISourceUnit src) {
            code = src.getDecompiler().getCodeUnit();
        }
        // DEX units return the hierarchy node themselves. All other units use the type-hierarchy
        // query action, and a failed prepareExecution leaves entryNode null.
        if(code instanceof IDexUnit) {
            // DEX units provide the type hierarchy directly
            entryNode = ((IDexUnit) code).getTypeHierarchy(addr, 500, true);
        }
        else {
            ActionContext info = new ActionContext(sourceUnit, Actions.QUERY_TYPE_HIER, 0, addr);
            ActionTypeHierarchyData data = new ActionTypeHierarchyData();
            if(info.getUnit().prepareExecution(info, data)) {
                entryNode = data.getBaseNode();
            }
        }
        ICodeNode n0 = entryNode;
        if(n0 != null) {
            // Walks up the parents, inserting each node at the front. For entry C with parent B
            // and grandparent A, segments becomes [A, B, C] and n0 ends at A, the root.
            do {
                segments.add(0, n0);
                ICodeNode parent = n0.getParent();
                if(parent == null) {
                    break;
                }
                n0 = parent;
            }
            while(true);
        }

        // Null whenever entryNode is null. The content provider then returns no elements, and the
        // selection path is empty.
        ICodeNode rootNode = n0;

        ftviewer.setInput(new ICodeNode[] { rootNode, entryNode });
        ftviewer.expandAll();
        // Reveals and selects the entry node along its full path. The resulting selection event
        // fills the three tables.
        ftviewer.setSelection(new TreeSelection(new TreePath(segments.toArray())), true);
    }

    /**
     * Serves one top-level element, the root taken from the input array, and reads parents and
     * children from the nodes themselves.
     */
    public class ContentProvider implements IFilteredTreeContentProvider {
        ICodeNode rootNode;

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Reset first, so a null input leaves getElements returning an empty array.
            rootNode = null;
            if(newInput == null) {
                return;
            }
            rootNode = ((ICodeNode[]) newInput)[0];
        }

        @Override
        public Object[] getElements(Object inputElement) {
            if(rootNode == null) {
                return ArrayUtil.NO_OBJECT;
            }
            return new ICodeNode[] { rootNode };
        }

        @Override
        public Object getParent(Object element) {
            return ((ICodeNode) element).getParent();
        }

        @Override
        public boolean hasChildren(Object element) {
            return ((ICodeNode) element).hasChildren();
        }

        @Override
        public Object[] getChildren(Object element) {
            return ((ICodeNode) element).getChildren().toArray();
        }
    }

    class LabelProvider extends DefaultStyledCellLabelProvider {
        public LabelProvider() {
        }

        @Override
        public void update(ViewerCell cell) {
            int index = cell.getColumnIndex();
            String iconRelPath = null;
            Image img = null;
            AssetManagerOverlay overlay = null;

            // Cells are tree nodes. A type is shown through its implementing class when it has
            // one, so that the icon and colours match that class.
            ICodeNode node = (ICodeNode) cell.getElement();
            Object object = node.getObject();
            if(object instanceof ICodeType) {
                ICodeClass ic = ((ICodeType) object).getImplementingClass();
                if(ic != null) {
                    object = ic;
                }
            }

            // Colours are reset on every update so that no colour carries over from a previous
            // element shown in the same cell.
            cell.setForeground(null);
            cell.setBackground(null);

            // The icon, overlay and colours apply only to the first column; the signature column
            // stays plain.
            if(index == 0) {
                Couple<String, AssetManagerOverlay> r = CodeFragmentUtil.getCodeNodeIcon((ICodeItem) object, null);
                iconRelPath = r.getFirst();
                overlay = r.getSecond();

                Couple<Color, Color> cols = CodeFragmentUtil.getCodeNodeTextColors((ICodeItem) object, null);
                if(cols != null) {
                    Color fg = cols.getFirst();
                    if(fg != null) {
                        cell.setForeground(fg);
                    }
                    Color bg = cols.getSecond();
                    if(bg != null) {
                        cell.setBackground(bg);
                    }
                }
            }

            if(img == null && iconRelPath != null) {
                // The icon path and overlay are turned into an image by the asset manager.
                img = UIAssetManager.getInstance().getImage(iconRelPath, overlay);
            }
            if(img != null) {
                cell.setImage(img);
            }

            super.update(cell);
        }

        @Override
        public String getStringAt(Object element, int key) {
            ICodeNode node = (ICodeNode) element;
            // Key 0 is the node's label and key 1 is its object's signature; any other key gives
            // null.
            if(key == 0) {
                return node.getLabel();
            }
            if(key == 1) {
                return node.getObject().getSignature(true, false);
            }
            return null;
        }

        @Override
        public Object[] getRowElements(Object elt) {
            // The same two strings as the visible columns, in column order.
            return new String[] { getStringAt(elt, 0), getStringAt(elt, 1) };
        }
    }
}
