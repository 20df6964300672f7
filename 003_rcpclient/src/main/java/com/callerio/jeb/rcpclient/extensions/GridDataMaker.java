package com.callerio.jeb.rcpclient.extensions;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Changes the grid layout data of a control, one setting after the other.
 */
public class GridDataMaker {
    private final Control control;
    private final GridData data;

    private GridDataMaker(Control control, GridData data) {
        this.control = control;
        this.data = data;
    }

    /**
     * A maker that starts from the control's layout data (new data if it has no grid data).
     */
    public static GridDataMaker update(Control control) {
        Object o = control.getLayoutData();
        return new GridDataMaker(control, o instanceof GridData ? (GridData)o : new GridData());
    }

    public GridDataMaker setVerticalAlignment(int verticalAlignment) {
        data.verticalAlignment = verticalAlignment;
        return this;
    }

    /**
     * Sets the data on the control.
     */
    public void apply() {
        control.setLayoutData(data);
    }
}
