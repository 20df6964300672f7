package com.callerio.jeb.rcpclient.extensions;

import org.eclipse.swt.layout.GridData;

/**
 * Builds a GridData setting by setting.
 */
public class GridDataMaker {
    private GridData data;

    private GridDataMaker(GridData data) {
        this.data = data;
    }

    public static GridDataMaker create() {
        return new GridDataMaker(new GridData());
    }

    public GridDataMaker setGrabExcessHorizontalSpace(boolean grab) {
        data.grabExcessHorizontalSpace = grab;
        return this;
    }

    public GridData data() {
        return data;
    }
}
