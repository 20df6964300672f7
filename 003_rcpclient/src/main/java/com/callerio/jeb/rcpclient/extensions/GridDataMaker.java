/*
 * Wraps a GridData so its fields can be set in a chain, on new data or on a control's current
 * layout data. Setters change the wrapped object itself. After update on a control that already
 * had a GridData, the control's own object is therefore modified, and apply() matters mainly when
 * the control had no GridData before.
 */
package com.callerio.jeb.rcpclient.extensions;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Builds a GridData, or changes the grid layout data of a control, setting by setting.
 */
public class GridDataMaker {
    private final Control control;
    private final GridData data;

    private GridDataMaker(Control control, GridData data) {
        this.control = control;
        this.data = data;
    }

    public static GridDataMaker create() {
        return new GridDataMaker(null, new GridData());
    }

    /**
     * A maker that starts from the control's layout data (new data if it has no grid data).
     */
    public static GridDataMaker update(Control control) {
        Object o = control.getLayoutData();
        return new GridDataMaker(control, o instanceof GridData ? (GridData)o : new GridData());
    }

    public GridDataMaker setGrabExcessHorizontalSpace(boolean grab) {
        data.grabExcessHorizontalSpace = grab;
        return this;
    }

    public GridDataMaker setVerticalAlignment(int verticalAlignment) {
        data.verticalAlignment = verticalAlignment;
        return this;
    }

    public GridData data() {
        return data;
    }

    /**
     * Sets the data on the control.
     */
    public void apply() {
        // Needs a maker from update, since one from create holds no control.
        control.setLayoutData(data);
    }
}
