/*
 * Shows one browser source at a time. Each setInput disposes the previous view, creates a new one
 * in the parent and lays the parent out so that the new control gets a size. getControl is null
 * until the first input.
 */
package com.callerio.jeb.rcpclient.extensions.webbrowser;

import com.callerio.jeb.rcpclient.extensions.controls.WebBrowserView;

import org.eclipse.swt.widgets.Composite;

/**
 * Viewer of a browser source: its control, a {@link WebBrowserView}, is made for each input.
 */
public class WebBrowserViewer {
    private Composite parent;
    private WebBrowserView view;

    public WebBrowserViewer(Composite parent) {
        this.parent = parent;
    }

    public void setInput(IWebBrowserSource input) {
        if(view != null) {
            view.dispose();
        }
        view = new WebBrowserView(parent, input);
        parent.layout();
    }

    public WebBrowserView getControl() {
        return view;
    }
}
