/*
 * Shows the global position history as a filtered four-column table, with a marker row inserted at
 * the history's current index so the user can see where they stand in it. The content provider
 * rebuilds the rows from the view manager's position history on every refresh. A listener on that
 * history triggers the refresh and is removed when the table control is disposed. Double-click and
 * the context-menu jump both run verifyOperation and then doOperation. These refuse the marker row
 * and multi-row selections, then pass the chosen position to UnitPartManager.setActiveAddress.
 * Copy turns the selected rows into CSV lines through the label provider.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.client.S;
import com.callerio.jeb.client.api.IOperable;
import com.callerio.jeb.client.api.Operation;
import com.callerio.jeb.client.api.OperationRequest;
import com.callerio.jeb.core.output.ItemClassIdentifiers;
import com.callerio.jeb.rcpclient.AllHandlers;
import com.callerio.jeb.rcpclient.GlobalPosition;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.extensions.controls.AbstractFilteredView;
import com.callerio.jeb.rcpclient.extensions.controls.FilteredTableView;
import com.callerio.jeb.rcpclient.extensions.export.ExportUtil;
import com.callerio.jeb.rcpclient.extensions.export.IExportableData;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTableViewer;
import com.callerio.jeb.rcpclient.extensions.viewers.IFilteredTableContentProvider;
import com.callerio.jeb.rcpclient.handlers.actions.ActionJumpToHandler;
import com.callerio.jeb.rcpclient.iviewers.Style;
import com.callerio.jeb.rcpclient.operations.IContextMenu;
import com.callerio.jeb.util.collect.ArrayUtil;
import com.callerio.jeb.util.collect.ItemHistory;
import com.callerio.jeb.util.events.IEvent;
import com.callerio.jeb.util.events.IEventListener;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class NavigationPartManager extends AbstractPartManager implements IOperable, IContextMenu {
    private static final ILogger logger = GlobalLog.getLogger(NavigationPartManager.class);

    /**
     * Assigned in createView; the other methods dereference it, so they must only run after
     * createView.
     */
    private FilteredTableViewer viewer;

    public NavigationPartManager(RcpClientContext context) {
        super(context);
    }

    @Override
    public boolean createView(Composite parent, IMPart part) {
        this.part = part;

        // setup
        parent.setLayout(new FillLayout());

        // The label provider's keys 0 to 3 fill these columns in order: unit name, address, extra
        // detail, and the label of the part the position came from.
        FilteredTableView filteredView = new FilteredTableView(parent,
                0,
                new String[] {S.s(786), S.s(52),
                        "Details",
                        "Part/Fragment" }
        );
        // Builds the table viewer so that its sorted children drop the marker row whenever the
        // table is sorted by a column, because the marker's place between older and newer entries
        // means nothing once rows are reordered.
        viewer = new FilteredTableViewer(filteredView) {
            @Override
            protected TableViewer buildViewer(AbstractFilteredView<Table, TableColumn, TableItem> widget, boolean shadow) {
                return new TableViewer(shadow ? widget.getShadowElement() : widget.getMainElement()) {
                    @Override
                    protected Object[] getSortedChildren(Object parent) {
                        Object[] sorted = super.getSortedChildren(parent);
                        // hide the current 'nil' position, which is used
                        // as a delimiter
                        if(viewer != null &&
                                viewer.getComparator() != null &&
                                viewer.getControl().getSortDirection() != SWT.NONE) {
                            for(int i = 0; i < sorted.length; i++) {
                                if(sorted[i] instanceof CurrentPosition) {
                                    // Arrays.asList is fixed-size and rejects remove, so the rows
                                    // are copied into an ArrayList first; only the first marker is
                                    // removed, and getElements inserts one per call.
                                    List<Object> list = new ArrayList<>(Arrays.asList(sorted));
                                    list.remove(i);
                                    return list.toArray();
                                }
                            }
                        }
                        return sorted;
                    }
                };
            }
        };
        IFilteredTableContentProvider contentProvider = new ContentProviderListener();
        viewer.setContentProvider(contentProvider);
        viewer.setLabelProvider(new LabelProvider());
        // The context is only a non-null input; getElements ignores it and reads the position
        // history directly.
        viewer.setInput(context);


        // auto-refresh
        IEventListener refreshListener = new IEventListener() {
            @Override
            public void onEvent(IEvent e) {
                viewer.refresh();
            }
        };
        context.getViewManager().getGlobalPositionHistory().addListener(refreshListener);
        // Without this removal the history would keep the listener, and refreshing the disposed
        // viewer, after the part closes.
        viewer.getControl().addDisposeListener(e -> context.getViewManager().getGlobalPositionHistory().removeListener(refreshListener));

        // double click jump
        viewer.addDoubleClickListener(e -> {
            // ignore double click if jump verification fails (select current position)
            OperationRequest op = new OperationRequest(Operation.JUMP_TO);
            // Verification fails for the marker row or a multi-row selection, so those
            // double-clicks do nothing.
            if(verifyOperation(op)) {
                doOperation(op);
            }
        });

        // context menu
        viewer.addContextMenu(viewer.getLabelProvider(), new String[0], null, this);

        return true;
    }

    @Override
    public void fillContextMenu(IMenuManager menuMgr) {
        AllHandlers allh = AllHandlers.getInstance();

        allh.fillManager(menuMgr, 1);
        menuMgr.add(new Separator());

        // canExecute and execute share one request, and both re-read the selection when called, so
        // the menu reflects the selection at the moment the action runs.
        OperationRequest op = new OperationRequest(Operation.JUMP_TO);
        menuMgr.add(new  ActionJumpToHandler() {
                        @Override
                        public boolean canExecute() {
                            return NavigationPartManager.this.verifyOperation(op);
                        }

                        @Override
                        public void execute() {
                            NavigationPartManager.this.doOperation(op);
                        }
                    });
    }

    /**
     * A marker row built with a null unit and position; code that reads unit fields must check for
     * this type first.
     */
    private static class CurrentPosition extends GlobalPosition {
        public CurrentPosition() {
            super(null, 0, 0L, null);
        }
    }

    class ContentProviderListener implements IFilteredTableContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            ItemHistory<GlobalPosition> history = context.getViewManager().getGlobalPositionHistory();
            if(history != null) {
                List<GlobalPosition> hist = history.get();
                // Example: with history entries p0, p1, p2 and position 2, the rows become p0, p1,
                // marker, p2.
                hist.add(history.position(), new CurrentPosition());  // insert current position
                return hist.toArray();
            }
            // With no history the table is empty and has no marker.
            return ArrayUtil.NO_OBJECT;
        }

        @Override
        public boolean isChecked(Object row) {
            return false;
        }
    }

    class LabelProvider extends DefaultCellLabelProvider implements IExportableData {
        @Override
        public int getColumns(Object row) {
            return 2;
        }

        @Override
        public void update(ViewerCell cell) {
            super.update(cell);

            // The marker row takes the colours of the active style for RESULT_SUCCESS; if no style
            // is active it keeps the default colours.
            if(cell.getElement() instanceof CurrentPosition) {
                Style style = context.getStyleManager().getActiveStyle(ItemClassIdentifiers.RESULT_SUCCESS);
                if(style != null) {
                    cell.setForeground(style.getColor());
                    cell.setBackground(style.getBackgroungColor());
                }
            }
        }

        @Override
        public String getStringAt(Object element, int key) {
            // This test must come before the GlobalPosition branch, because the marker is a
            // GlobalPosition whose null unit would fail at getUnit().getName().
            if(element instanceof CurrentPosition) {
                return "";
            }

            if(element instanceof GlobalPosition) {
                GlobalPosition e = (GlobalPosition)element;
                if(key == 0) {
                    return e.getUnit().getName();
                }
                else if(key == 1) {
                    // A missing position, missing extra or unknown part yields null for that cell,
                    // and so does any key outside 0 to 3.
                    if(e.getPosition() == null) {
                        return null;
                    }
                    return e.getPosition().getAddress();
                }
                else if(key == 2) {
                    if(e.getPosition() == null) {
                        return null;
                    }
                    Object extra = e.getPosition().getExtra();
                    if(extra == null) {
                        return null;
                    }
                    return "" + extra.toString();
                }
                else if(key == 3) {
                    // The part is looked up by id each time a cell is drawn, so a part that has
                    // since closed shows no label.
                    IMPart part = context.getPartManager().getPartById(e.getPartId());
                    if(part == null) {
                        return null;
                    }
                    return part.getLabel();
                }
            }
            return null;
        }

        @Override
        public String exportElementToString(Object obj) {
            // Builds one CSV line from getStringAt values for this element, using the count passed
            // as the last argument.
            return ExportUtil.buildCsvLine(this, obj, 2);
        }
    }

    @Override
    public void onFocus() {
        // necessary call
        context.getPartManager().onFocus(part);
        // The part manager is told about the focus first, and the keyboard focus then goes to the
        // table.
        viewer.getControl().setFocus();
    }

    /**
     * Only the first selected row counts; returns null when nothing is selected or that row is the
     * marker.
     */
    public GlobalPosition getSelectedPosition() {
        List<?> selList = getSelectedRows();
        if(selList == null || selList.isEmpty()) {
            return null;
        }
        // Every row getElements returns is a GlobalPosition, the marker included, so the cast
        // holds.
        GlobalPosition pos = (GlobalPosition)selList.get(0);
        if(pos instanceof CurrentPosition) {
            return null;
        }
        return pos;
    }

    /**
     * Returns null rather than an empty list for an empty or non-structured selection, so callers
     * test for null.
     */
    public List<?> getSelectedRows() {
        ISelection selection = viewer.getSelection();
        if(selection.isEmpty()) {
            return null;
        }
        if(selection instanceof IStructuredSelection) {
            IStructuredSelection sel = (IStructuredSelection) selection;
            return sel.toList();
        }
        return null;
    }

    @Override
    public boolean verifyOperation(OperationRequest req) {
        // COPY is allowed for any non-empty selection, the marker included. JUMP_TO needs exactly
        // one row that is not the marker. Every other operation is refused.
        switch(req.getOperation()) {
        case COPY:
            return !viewer.getSelection().isEmpty();
        case JUMP_TO: {
            List<?> rows = getSelectedRows();
            return rows != null && rows.size() == 1 && !(rows.get(0) instanceof CurrentPosition);
        }
        default:
            return false;
        }
    }

    @Override
    public boolean doOperation(OperationRequest req) {
        switch(req.getOperation()) {
        case COPY:
            // Relies on the label provider set in createView implementing IExportableData.
            return ExportUtil.copyLinesToClipboard((IExportableData)viewer.getLabelProvider(), getSelectedRows());
        case JUMP_TO: {
            int selectionIndex = viewer.getSelectionIndex();
            ItemHistory<GlobalPosition> gp = context.getViewManager().getGlobalPositionHistory();
            // A negative index means no selection; without a history there is nothing to jump
            // within.
            if(gp == null || selectionIndex < 0) {
                return false;
            }

            boolean updateHistory = false;
            if(!updateHistory) {
                GlobalPosition position = getSelectedPosition();
                if(position != null) {
                    // The result of setActiveAddress becomes the operation's result; a marker
                    // selection gives a null position and false.
                    return UnitPartManager.setActiveAddress(context, position);
                }
            }
            return false;
        }
        default:
            return false;
        }
    }
}
