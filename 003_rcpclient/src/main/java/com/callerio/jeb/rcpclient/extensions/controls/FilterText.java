/*
 * Wraps a search-style Text in a composite and passes each text change to the registered
 * apply-filter listeners. Each change first clears the red rejected colour, so a listener that
 * rejects the new filter must call setStatus(false) again.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * A filter field: each change of its text is applied at once, the listeners getting the filter
 * string as the event's data.
 */
public class FilterText extends Composite {
    private Text text;
    /**
     * Each listener gets an Event whose widget is this composite and whose data is the filter
     * string.
     */
    private List<Listener> applyFilterListeners = new ArrayList<>();

    public FilterText(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        text = new Text(this, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
        text.setMessage("Filter");
        text.addListener(SWT.Modify, e -> {
            setStatus(true);
            Event ev = new Event();
            ev.widget = this;
            ev.data = text.getText();
            // Iterating over a copy lets a listener register another listener during the
            // notification.
            for(Listener l : new ArrayList<>(applyFilterListeners)) {
                l.handleEvent(ev);
            }
        });
    }

    public void addApplyFilterListener(Listener listener) {
        applyFilterListeners.add(listener);
    }

    /**
     * @param valid false flags the filter as rejected
     */
    public void setStatus(boolean valid) {
        // null restores the default foreground colour.
        text.setForeground(valid ? null : getDisplay().getSystemColor(SWT.COLOR_RED));
    }
}
