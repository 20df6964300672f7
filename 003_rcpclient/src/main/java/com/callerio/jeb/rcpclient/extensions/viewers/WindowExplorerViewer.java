/*
 * Wraps a unit explorer view that is built on the first input. The unit is processed before the
 * view is made and again on each refresh. A listener on the view keeps input in step with the unit
 * the view moves to.
 */
package com.callerio.jeb.rcpclient.extensions.viewers;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.WindowExplorerView;
import com.callerio.jeb.rcpclient.handlers.HandlerUtil;

import org.eclipse.swt.widgets.Composite;

/**
 * Viewer of a unit's children in a {@link WindowExplorerView}. Its input follows the unit that the
 * view is moved to (a double-click on a folder), and is processed before it is shown.
 */
public class WindowExplorerViewer {
    private Composite parent;
    private IRcpClientContext context;
    private WindowExplorerView view;
    /**
     * Changes only in the first setInput and in the view's unit-modified listener.
     */
    private IUnit input;

    /**
     * @param parent a composite with a grid layout
     */
    public WindowExplorerViewer(Composite parent, IRcpClientContext context) {
        this.parent = parent;
        this.context = context;
    }

    /**
     * @param input the unit to show
     */
    public void setInput(Object input) {
        IUnit unit = (IUnit)input;
        // The first call processes the unit and then builds the view; a failed processing does not
        // stop the view from being made. Later calls only hand the unit to the existing view.
        if(view == null) {
            this.input = unit;
            HandlerUtil.processUnit(parent.getShell(), context, unit, true);
            view = new WindowExplorerView(parent, unit, context);
            view.setLayoutData(UIUtil.createGridDataFill(true, true));
            view.addUnitModifiedListener(e -> {
                this.input = (IUnit)e.data;
                refresh();
            });
        }
        else {
            view.setUnit(unit, true);
        }
    }

    public IUnit getInput() {
        return input;
    }

    public WindowExplorerView getControl() {
        return view;
    }

    /**
     * Needs a prior setInput, which creates the view. The current input is processed silently
     * before the content is updated.
     */
    public void refresh() {
        HandlerUtil.processUnit(parent.getShell(), context, input, true);
        view.updateContent();
    }
}
