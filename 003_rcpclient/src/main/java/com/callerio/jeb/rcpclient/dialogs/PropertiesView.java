/*
 * Shows a property manager's definition namespaces as a filtered tree on the left. On the right, a
 * scrollable PDMView edits the namespace selected in the tree. Selecting a node first flushes the
 * editor's pending edits into the shared PropertyChangeObject and remembers the scroll origin of
 * the namespace being left. It then loads the new namespace under the current group and flag
 * filters and restores that namespace's saved origin. The change object collects edits from every
 * namespace visited, and callers read it through retrieveChangedProperties.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.core.properties.IPropertyDefinitionManager;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.properties.impl.PropertyChangeObject;
import com.callerio.jeb.core.properties.impl.PropertyUtil;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTreeViewer;
import com.callerio.jeb.rcpclient.extensions.viewers.IFilteredTreeContentProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.PatternTreeViewer;
import com.callerio.jeb.util.collect.ArrayUtil;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class PropertiesView extends Composite {
    private static final ILogger logger = GlobalLog.getLogger(PropertiesView.class);

    private FilteredTreeViewer treeviewer;
    private PDMView pdmview;

    private IPropertyManager pm;
    private boolean hidePDMTree;
    /**
     * Filter state is read by the content provider when it expands nodes and by PDMView.setPDM on
     * each selection; it stays null and 0 until setFilters is called.
     */
    private String wantedGroup;
    private int mustHaveFlags;
    private int cantHaveFlags;

    /**
     * Handed to pdmview in build, so edits from each namespace visited pile up here; nothing in
     * this class resets it.
     */
    private PropertyChangeObject co = new PropertyChangeObject();

    public PropertiesView(Composite parent, int style, IPropertyManager pm, boolean hidePDMTree) {
        super(parent, style);
        setLayout(new FillLayout());
        // Rejected before build, since the tree input and the PDMView both depend on the manager.
        if(pm == null)
            throw new IllegalArgumentException();
        this.pm = pm;
        this.hidePDMTree = hidePDMTree;

        // build runs inside the constructor; field initializers such as co and sctlOriginMap have
        // already run by then, so both are usable there.
        build();
    }

    /**
     * With includeCurrent true, the values still in the displayed namespace's widgets are pushed
     * into co first; otherwise only edits flushed by earlier selection changes are present. The
     * same object is returned on every call.
     */
    public PropertyChangeObject retrieveChangedProperties(boolean includeCurrent) {
        if(includeCurrent)
            pdmview.retrieveChanges(co);
        return co;
    }

    private void build() {
        SashForm sash = new SashForm(this, SWT.NONE);
        treeviewer = new PatternTreeViewer(sash, SWT.BORDER, null, null, true);

        ContentProviderListener contentProvider = new ContentProviderListener();
        treeviewer.setContentProvider(contentProvider);
        treeviewer.setLabelProvider(new LabelProvider());
        // With pm as input, the content provider returns the root definition manager as the single
        // top element.
        treeviewer.setInput(pm);
        treeviewer.expandAll();
        // Only the widget is hidden; the viewer and its selection listener stay in place.
        if(hidePDMTree)
            treeviewer.getFilteredTreeWidget().setVisible(false);

        ScrolledComposite sctl = new ScrolledComposite(sash, SWT.V_SCROLL | SWT.H_SCROLL);
        sctl.setExpandHorizontal(true);
        sctl.setExpandVertical(true);
        pdmview = new PDMView(sctl, SWT.NONE, pm);
        pdmview.setPropertyChangeObject(co);
        pdmview.setSortOptionsAlphabetically(false);

        sctl.setContent(pdmview);
        // On each resize the minimum size is recomputed, so wrapping follows the new width.
        sctl.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                updatePDMContainer(sctl, pdmview);
            }
        });

        // The tree gets a quarter of the width and the editor three quarters.
        sash.setWeights(new int[] { 25, 75 });

        treeviewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                ITreeSelection sel = (ITreeSelection)event.getStructuredSelection();
                if(sel != null) {
                    IPropertyDefinitionManager pdm = (IPropertyDefinitionManager)sel.getFirstElement();
                    if(pdm != null) {
                        // Pending edits of the outgoing namespace are flushed before its widgets
                        // are replaced; otherwise they would be lost.
                        pdmview.retrieveChanges(co);
                        if(pdmview.getPDM() != null) {
                            // The origin is saved under the outgoing namespace, so coming back to
                            // it restores its scroll position.
                            sctlOriginMap.put(pdmview.getPDM(), sctl.getOrigin());
                        }
                        pdmview.setPDM(pdm, wantedGroup, mustHaveFlags, cantHaveFlags);
                        // The minimum size is recomputed for the new content before the origin is
                        // restored, so the saved origin is applied against the new scrollable
                        // range.
                        PropertiesView.updatePDMContainer(sctl, pdmview);
                        Point origin = null;
                        if(pdm != null)
                            origin = sctlOriginMap.get(pdm);
                        // A namespace never shown before starts at the top-left corner.
                        if(origin == null)
                            origin = new Point(0, 0);
                        try {
                            // A failure while restoring the scroll position is swallowed, so the
                            // selection change still completes.
                            sctl.setOrigin(origin);
                        }
                        catch(SWTException ex) {
                            // ignored
                        }
                    }
                }
            }
        });
    }

    /**
     * Keyed by identity, so managers that are equal() still keep separate origins; entries are
     * never removed.
     */
    private Map<IPropertyDefinitionManager, Point> sctlOriginMap = new IdentityHashMap<>();

    /**
     * Select the given namespace in the tree.
     */
    public void setSelectedNamespace(IPropertyDefinitionManager region) {
        if(region == null)
            return;
        // true asks the viewer to reveal the node, and the selection listener then loads it into
        // the editor.
        treeviewer.setSelection(new StructuredSelection(region), true);
    }

    /**
     * Width is pinned to the client area and height left free (-1), so the content wraps
     * horizontally and scrolls vertically. Before the area is laid out (0 wide), the content's
     * own width is taken, not a word a line.
     */
    private static void updatePDMContainer(final ScrolledComposite container, Composite composite) {
        int width = container.getClientArea().width;
        container.setMinSize(composite.computeSize(width > 0 ? width : SWT.DEFAULT, SWT.DEFAULT));
    }

    public void setPropertyManager(IPropertyManager pm) {
        // Only stores the manager; the tree keeps its old input until setFilters calls setInput
        // again.
        this.pm = pm;
    }

    /**
     * The tree is rebuilt under the filters at once; the namespace on display keeps its widgets
     * until a namespace is next selected.
     */
    public void setFilters(String wantedGroup, int mustHaveFlags, int cantHaveFlags) {
        this.wantedGroup = wantedGroup;
        this.mustHaveFlags = mustHaveFlags;
        this.cantHaveFlags = cantHaveFlags;
        // Setting the input again makes the viewer re-query getChildren, which reads the new flag
        // fields.
        treeviewer.setInput(pm);
        treeviewer.expandAll();
    }

    /**
     * Supplies a single root element, and children filtered by the view's mustHaveFlags and
     * cantHaveFlags.
     */
    class ContentProviderListener implements IFilteredTreeContentProvider {
        private Object input;

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            this.input = newInput;
        }

        @Override
        public Object[] getElements(Object inputElement) {
            if(inputElement instanceof IPropertyManager)
                return new Object[] {((IPropertyManager)inputElement).getPropertyDefinitionManager()};
            return ArrayUtil.NO_OBJECT;
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if(parentElement instanceof IPropertyDefinitionManager) {
                List<IPropertyDefinitionManager> list = new ArrayList<>();
                for(IPropertyDefinitionManager p : ((IPropertyDefinitionManager)parentElement).getChildren()) {
                    // A child is kept only when PropertyUtil.hasDescendants accepts it under the
                    // current flags; rejected children are dropped together with their subtrees.
                    if(PropertyUtil.hasDescendants(p, mustHaveFlags, cantHaveFlags)) {
                        list.add(p);
                    }
                }
                // When bit 0x20 of the parent's flags is clear, children are sorted by region
                // name; when it is set, they keep the order getChildren returned.
                if((((IPropertyDefinitionManager)parentElement).getFlags() & 0x20) == 0) {
                    list.sort(new Comparator<IPropertyDefinitionManager>() {
                        @Override
                        public int compare(IPropertyDefinitionManager o1, IPropertyDefinitionManager o2) {
                            return o1.getRegion().compareTo(o2.getRegion());
                        }
                    });
                }
                return list.toArray();
            }
            return ArrayUtil.NO_OBJECT;
        }

        @Override
        public Object getParent(Object element) {
            if(element instanceof IPropertyDefinitionManager)
                return ((IPropertyDefinitionManager)element).getParent();
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            if(element instanceof IPropertyDefinitionManager)
                return ((IPropertyDefinitionManager)element).hasChildren();
            return false;
        }
    }

    /**
     * Labels in one column: the root shows as "root", other nodes by their region, and any other
     * element gets null.
     */
    static class LabelProvider extends DefaultCellLabelProvider {
        @Override
        public int getColumns(Object row) {
            return 1;
        }

        @Override
        public String getStringAt(Object element, int key) {
            if(element instanceof IPropertyDefinitionManager) {
                IPropertyDefinitionManager pdm = (IPropertyDefinitionManager)element;
                switch(key) {
                case 0:
                    return pdm.isRoot() ? "root" : pdm.getRegion();
                }
            }
            return null;
        }
    }
}
