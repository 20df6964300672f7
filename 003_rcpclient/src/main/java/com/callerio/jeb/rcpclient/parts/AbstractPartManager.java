/*
 * Base of the objects behind each part. A subclass builds its widgets in createView and may
 * override onFocus and deleteView, which do nothing here. The part field stays null until a
 * subclass sets it, which the createView implementations shown do as their first step.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Manager of a part's view: {@link PartManager} creates the view in the part's container, and
 * tells the manager when the part gets the focus.
 */
public abstract class AbstractPartManager {
    protected RcpClientContext context;
    protected IMPart part;

    public AbstractPartManager(RcpClientContext context) {
        this.context = context;
    }

    /**
     * PartManager.createPart calls this once, right after the part's tab and container exist.
     */
    public abstract boolean createView(Composite parent, IMPart part);

    public IMPart getPart() {
        return part;
    }

    public void onFocus() {
    }

    public void deleteView() {
    }
}
