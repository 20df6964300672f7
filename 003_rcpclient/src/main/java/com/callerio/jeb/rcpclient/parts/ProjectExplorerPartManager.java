/*
 * Shows the engines context as a tree: projects at the top, then their units, then each unit's
 * children, all read through the content provider on every refresh. Opening a unit node processes
 * the unit first and then focuses the part that shows it, creating one if needed. Any event from
 * the engines context makes the tree rebuild on the UI thread, and the listener is removed when
 * the tab is disposed.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.handlers.HandlerUtil;
import com.callerio.jeb.util.events.IEventListener;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * The project explorer: the tree of the opened projects and their units. A double-click (or Enter)
 * on a unit opens it in a unit part, or shows the part that already has it.
 */
public class ProjectExplorerPartManager extends AbstractPartManager {
    private TreeViewer viewer;
    private IEventListener listener;

    public ProjectExplorerPartManager(RcpClientContext context) {
        super(context);
    }

    @Override
    public boolean createView(Composite parent, IMPart part) {
        this.part = part;
        IEnginesContext engctx = context.getEnginesContext();
        viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                // Any element that is not a unit is taken to be a project, the only other kind of
                // node the content provider returns.
                return element instanceof IUnit ? ((IUnit)element).getName() : ((IRuntimeProject)element).getName();
            }

            @Override
            public Image getImage(Object element) {
                return element instanceof IUnit ? UnitPartManager.getIconForUnit((IUnit)element) : null;
            }
        });
        // The open event covers double-click and Enter; the tree allows a single selection, so it
        // acts on that one node.
        viewer.addOpenListener(e -> open(getSelectedNode()));
        viewer.setInput(engctx);
        // Expanding to level 2 makes each project show its units while the units themselves stay
        // collapsed.
        viewer.expandToLevel(2);

        // the engines' events tell of new, changed and disposed units: the tree follows
        listener = e -> viewer.getControl().getDisplay().asyncExec(() -> {
            // The tab may have been closed between the event and the queued run, so a disposed
            // tree is left alone.
            if(!viewer.getControl().isDisposed()) {
                viewer.refresh();
                // The expansion is repeated after each refresh so that projects added since
                // creation also show their units.
                viewer.expandToLevel(2);
            }
        });
        engctx.addListener(listener);
        return true;
    }

    @Override
    public void deleteView() {
        // Removing the listener stops the engines context from queuing refreshes for a tree that
        // no longer exists.
        context.getEnginesContext().removeListener(listener);
    }

    @Override
    public void onFocus() {
        viewer.getControl().setFocus();
    }

    /**
     * @return the selected node, a project or a unit, null if none is selected
     */
    public Object getSelectedNode() {
        // getFirstElement gives null on an empty selection, which open then ignores.
        return ((IStructuredSelection)viewer.getSelection()).getFirstElement();
    }

    private void open(Object node) {
        // Projects have no part of their own; opening one does nothing.
        if(!(node instanceof IUnit)) {
            return;
        }
        IUnit unit = (IUnit)node;
        // silent is false, so a failure can be reported to the user; if processing fails, no part
        // is opened or focused.
        if(!HandlerUtil.processUnit(viewer.getControl().getShell(), context, unit, false)) {
            return;
        }
        PartManager pman = context.getPartManager();
        pman.focus(pman.getOrCreatePart(unit));
    }

    private class ContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            // The input is the engines context set in createView, and its projects form the roots.
            return ((IEnginesContext)input).getProjects().toArray();
        }

        @Override
        public Object[] getChildren(Object element) {
            if(element instanceof IRuntimeProject) {
                return ((IRuntimeProject)element).getUnits().toArray();
            }
            // Every node that is not a project is a unit, and its children come from the unit
            // itself.
            return ((IUnit)element).getChildren().toArray();
        }

        @Override
        public Object getParent(Object element) {
            if(element instanceof IRuntimeProject) {
                return null;
            }
            IUnit unit = (IUnit)element;
            // A unit whose parent is a unit hangs under that parent; otherwise it is a top-level
            // unit, and the project listing it is found by search, or null if no project does.
            if(unit.getParent() instanceof IUnit) {
                return unit.getParent();
            }
            for(IRuntimeProject prj : context.getEnginesContext().getProjects()) {
                if(prj.getUnits().contains(unit)) {
                    return prj;
                }
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // Answers by building the children array, so every check asks the node for all its
            // children.
            return getChildren(element).length > 0;
        }
    }
}
