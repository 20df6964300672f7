/*
 * Builds a browsing panel for a container unit: a top bar with an "up" action, a read-only path
 * field, a filter box and toolbar actions for zoom, preview type and layout, then a viewer that
 * shows the unit's contents. Each toolbar action changes a setting on the viewer's control and
 * refreshes the viewer. The initial checked states are read back from the control once the viewer
 * exists. A unit-modified listener keeps the part name, the "up" action and the path field in step
 * when the viewer moves to another unit. The fragment is not addressable: it reports an UNKNOWN
 * fragment type and no active address.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.UnitUtil;
import com.callerio.jeb.core.units.impl.ContainerUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.FilterText;
import com.callerio.jeb.rcpclient.extensions.controls.WindowExplorerView;
import com.callerio.jeb.rcpclient.extensions.controls.WindowExplorerView.PreviewType;
import com.callerio.jeb.rcpclient.extensions.controls.WindowExplorerView.WindowLayout;
import com.callerio.jeb.rcpclient.extensions.viewers.WindowExplorerViewer;
import com.callerio.jeb.rcpclient.parts.units.AbstractNotAddressableUnitFragment;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class WindowExplorerFragment extends AbstractNotAddressableUnitFragment<ContainerUnit> {
    private WindowExplorerViewer viewer;

    private Action actionZoom;
    private Action[] actionsPreview;
    private Action[] actionsLayout;
    private Action actionNav;

    private FilterText search;

    public WindowExplorerFragment(Composite parent, int style, IRcpClientContext context, ContainerUnit unit) {
        super(parent, style, unit, null, context);

        UIUtil.setStandardLayout(this, 1, 0, 0);

        Composite parentBar = new Composite(this, SWT.NONE);
        parentBar.setLayoutData(UIUtil.createGridDataFillHorizontally());
        // The bar gets four controls below, in this order: the "up" toolbar, the path field, the
        // filter box and the action toolbar.
        UIUtil.setStandardLayout(parentBar, 4, 0, 0);

        actionNav = UIUtil.createToolBarActionIcon("eclipse/jeb_up_nav.png", () -> goToParent());
        // The action is enabled only when the shown unit's parent is itself an IUnit, so it starts
        // disabled for a unit whose parent is not a unit.
        actionNav.setEnabled(unit.getParent() instanceof IUnit);
        actionNav.setToolTipText("Go up");
        UIUtil.createHorizontalToolBar(SWT.NONE, parentBar, actionNav);
        Text path = new Text(parentBar, SWT.NONE);
        // The field only displays the path and cannot be edited; updatePath also puts the path in
        // the tooltip so a long path can still be read in full.
        path.setEnabled(false);
        path.setLayoutData(UIUtil.createGridDataFillHorizontally());
        updatePath(path, unit);

        search = new FilterText(parentBar);
        // The filter string arrives in the event's data field, so a listener event whose data is
        // not a String would fail on this cast.
        search.addApplyFilterListener(e -> applyFilter((String)e.data));

        // These three calls must run before the toolbar is built below, because they fill
        // actionZoom, actionsPreview and actionsLayout, which are otherwise still null.
        createZoomButton(parentBar);
        createPreviewButtons(parentBar);
        createWindowLayoutButtons(parentBar);
        ToolBarManager tbm = UIUtil.createHorizontalToolBar(SWT.NONE, parentBar, actionZoom);
        tbm.add(new Separator());
        UIUtil.addToolbarActions(tbm, actionsPreview);
        tbm.add(new Separator());
        UIUtil.addToolbarActions(tbm, actionsLayout);
        // The toolbar is updated before getControl() is used, so that its items exist when the
        // control's layout data is set.
        tbm.update(true);
        GridData data = UIUtil.createGridDataFillHorizontalRightAligned();
        // Without this line the toolbar would compete for extra width, so the path field (which
        // fills horizontally) gets the spare space.
        data.grabExcessHorizontalSpace = false;
        tbm.getControl().setLayoutData(data);

        UIUtil.createSeparator(this, true);

        viewer = new WindowExplorerViewer(this, context);
        viewer.setInput(unit);

        // The viewer must be created before these calls, because they copy the control's current
        // zoom, layout and preview settings into the checked states of the buttons.
        actionZoom.setChecked(viewer.getControl().isZoom());
        setWindowLayoutButton(viewer.getControl().getWindowLayout());
        setPreviewButton(viewer.getControl().getPreviewType());

        // keep the part name, the "up" action and the path field in sync with the displayed unit
        UnitPartManager partManager = context.getPartManager().getPartManagersForUnit(unit).get(0);
        // The event data gives the new unit for the part name and path, while the "up" state is
        // checked against viewer.getInput().
        viewer.getControl().addUnitModifiedListener(e -> {
            IUnit newUnit = (IUnit)e.data;
            partManager.setPartNameUnit(newUnit);
            actionNav.setEnabled(viewer.getInput().getParent() instanceof IUnit);
            updatePath(path, newUnit);
        });

        // The viewer's control is registered as this fragment's primary widget.
        setPrimaryWidget(viewer.getControl());
    }

    private void updatePath(Text path, IUnit unit) {
        String pathStr = UnitUtil.buildFullyQualifiedUnitPath(unit);
        path.setText(pathStr);
        path.setToolTipText(pathStr);
    }

    private void applyFilter(String filterString) {
        // A true result means the control accepted the text and the viewer is redrawn. Otherwise
        // only the filter box status is set to false and the view is left as it was.
        if(viewer.getControl().setFilterText(filterString)) {
            viewer.refresh();
        }
        else {
            search.setStatus(false);
        }
    }

    private void createZoomButton(Composite parentBar) {
        // changeForceZoom reads the action's checked state after the click and passes it to the
        // control as the zoom flag.
        actionZoom = UIUtil.createToolBarRadioActionIcon("eclipse/zoom.gif", () -> changeForceZoom());
        actionZoom.setToolTipText("Zoom images");
    }

    private void createPreviewButtons(Composite parentBar) {
        Action actionAll = UIUtil.createToolBarRadioActionIcon("eclipse/file_obj.png",
                () -> changePreview(WindowExplorerView.PreviewType.All));
        actionAll.setToolTipText("Preview all");
        Action actionImage = UIUtil.createToolBarRadioActionIcon("eclipse/image_application.png",
                () -> changePreview(WindowExplorerView.PreviewType.Image));
        actionImage.setToolTipText("Preview images");
        // Index 0 is "all" and index 1 is "image"; setPreviewButton relies on this order.
        this.actionsPreview = new Action[] {actionAll, actionImage};
    }

    private void createWindowLayoutButtons(Composite parentBar) {
        Action actionList = UIUtil.createToolBarRadioActionIcon("eclipse/jeb_list.png",
                () -> changeLayout(WindowExplorerView.WindowLayout.LIST));
        actionList.setToolTipText("Display as list");
        Action actionSmallGrid = UIUtil.createToolBarRadioActionIcon("eclipse/jeb_small_grid.png",
                () -> changeLayout(WindowExplorerView.WindowLayout.SMALL_GRID));
        actionSmallGrid.setToolTipText("Display as small grid");
        Action actionLargeGrid = UIUtil.createToolBarRadioActionIcon("eclipse/jeb_large_grid.png",
                () -> changeLayout(WindowExplorerView.WindowLayout.LARGE_GRID));
        actionLargeGrid.setToolTipText("Display as large grid");
        // Index 0 is LIST, 1 is SMALL_GRID and 2 is LARGE_GRID; setWindowLayoutButton relies on
        // this order.
        this.actionsLayout = new Action[] {actionList, actionSmallGrid, actionLargeGrid};
    }

    private void goToParent() {
        // The same test as the action's enabled state is repeated here, so a call while the parent
        // is not a unit leaves the input unchanged.
        if(viewer.getInput().getParent() instanceof IUnit) {
            viewer.setInput(viewer.getInput().getParent());
        }
    }

    private void changeForceZoom() {
        viewer.getControl().setZoom(actionZoom.isChecked());
        viewer.refresh();
    }

    private void setWindowLayoutButton(WindowLayout layout) {
        // Each case unchecks the other two buttons and checks the matching one, so that exactly
        // one layout button shows as selected. Any other value leaves the buttons as they were.
        switch(layout) {
        case LARGE_GRID:
            actionsLayout[0].setChecked(false);
            actionsLayout[1].setChecked(false);
            actionsLayout[2].setChecked(true);
            break;
        case SMALL_GRID:
            actionsLayout[0].setChecked(false);
            actionsLayout[2].setChecked(false);
            actionsLayout[1].setChecked(true);
            break;
        case LIST:
            actionsLayout[1].setChecked(false);
            actionsLayout[2].setChecked(false);
            actionsLayout[0].setChecked(true);
            break;
        default:
            break;
        }
    }

    private void changeLayout(WindowLayout layout) {
        // Clicking the current layout again only re-asserts the button states and skips the costly
        // refresh. A different layout also updates the buttons, then the control, then redraws.
        if(layout == viewer.getControl().getWindowLayout()) {
            setWindowLayoutButton(layout);
            return;
        }
        setWindowLayoutButton(layout);

        viewer.getControl().setWindowLayout(layout);
        viewer.refresh();
    }

    private void setPreviewButton(PreviewType preview) {
        switch(preview) {
        case All:
            actionsPreview[0].setChecked(true);
            actionsPreview[1].setChecked(false);
            break;
        case Image:
            actionsPreview[0].setChecked(false);
            actionsPreview[1].setChecked(true);
            break;
        default:
            break;
        }
    }

    private void changePreview(PreviewType preview) {
        // This mirrors changeLayout: the same preview type only re-syncs the buttons, and a new
        // type is stored on the control before refreshing.
        if(preview == viewer.getControl().getPreviewType()) {
            setPreviewButton(preview);
            return;
        }
        setPreviewButton(preview);

        viewer.getControl().setPreviewType(preview);
        viewer.refresh();
    }

    @Override
    public FragmentType getFragmentType() {
        // The fragment has no address space, so it returns UNKNOWN here and null for the active
        // address.
        return FragmentType.UNKNOWN;
    }

    @Override
    public String getActiveAddress(AddressConversionPrecision kind) {
        return null;
    }


}
