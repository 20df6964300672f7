/*
 * Shows a tree document in a filterable tree viewer: the content provider reads the roots from the
 * document given as input and the children from each node, and the label provider shows each
 * node's label. The viewer is expanded once at construction, and the tree's main widget takes the
 * fragment's focus. Nodes have no addresses, so the active address is always null.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.output.tree.INode;
import com.callerio.jeb.core.output.tree.ITreeDocument;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.IFilteredTreeContentProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.PatternTreeViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A fragment showing a tree document of its unit, expanded to the document's initial level.
 */
public class TreeFragment extends AbstractNotAddressableUnitFragment<IUnit> implements IDocumentBasedFragment {
    private ITreeDocument doc;
    private PatternTreeViewer viewer;

    public TreeFragment(Composite parent, int style, IRcpClientContext context, IUnit unit, ITreeDocument doc,
            IRcpUnitView unitView) {
        super(parent, style, unit, unitView, context);
        this.doc = doc;
        setLayout(new FillLayout());
        viewer = new PatternTreeViewer(this, SWT.BORDER, null, null, true);
        viewer.setContentProvider(new IFilteredTreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input is the document set below, so the cast holds.
                return ((ITreeDocument)input).getRoots().toArray();
            }

            @Override
            public Object[] getChildren(Object element) {
                return ((INode)element).getChildren().toArray();
            }

            @Override
            public Object getParent(Object element) {
                // Parents are not tracked, so a node's parent cannot be looked up through the
                // provider.
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // A node with an empty child list shows no expand arrow.
                return !((INode)element).getChildren().isEmpty();
            }
        });
        viewer.setLabelProvider(new DefaultCellLabelProvider() {
            @Override
            public String getStringAt(Object element, int key) {
                // The same label is given for every column key.
                return ((INode)element).getLabel();
            }
        });
        viewer.setInput(doc);
        // The viewer's level is the document's plus one: a document level of 0 asks for
        // expandToLevel(1).
        viewer.expandToLevel(doc.getInitialExpansionLevel() + 1);
        setPrimaryWidget(viewer.getFilteredTreeWidget().getMainElement());
    }

    @Override
    public ITreeDocument getDocument() {
        return doc;
    }

    /**
     * Shows or hides the filter field.
     *
     * @param focus true to give the focus to the shown filter field
     */
    public void setFilterVisibility(boolean visible, boolean focus) {
        // No guard is needed here, because the constructor always builds the viewer.
        viewer.getFilteredTreeWidget().setFilterVisibility(visible);
        if(visible && focus) {
            viewer.getFilteredTreeWidget().getFilterText().setFocus();
        }
    }

    @Override
    public String getActiveAddress(AddressConversionPrecision precision) {
        return null;
    }
}
