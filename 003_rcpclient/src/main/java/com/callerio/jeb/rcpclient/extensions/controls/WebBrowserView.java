package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.rcpclient.extensions.webbrowser.IWebBrowserSource;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

/**
 * 
 * Generic Web Browser view. Can render HTML or SVG text/url. Can be used to
 * render inline elements in editors or other parts.
 * 
 * 
 */
public class WebBrowserView extends Composite {

    private static final int INITIAL_SVG_SIZE = 200;
    private Browser browser;
    private double scale = 1;

    /**
     * Constructor without customization
     * 
     * @param parent the parent composite
     * @param input  the browser source
     */
    public WebBrowserView(Composite parent, IWebBrowserSource input) {
        this(parent, input, null, null);
    }

    /**
     * Constructor with browser customization
     * 
     * @param parent          the parent composite
     * @param input           the browser source
     * @param browserFunction callback applied to the browser; enables javascript
     */
    public WebBrowserView(Composite parent, IWebBrowserSource input, Consumer<Browser> browserFunction) {
        this(parent, input, browserFunction, null);
    }

    /**
     * Constructor with event listener
     * 
     * @param parent   the parent composite
     * @param input    the browser source
     * @param listener the listener to use
     */
    public WebBrowserView(Composite parent, IWebBrowserSource input, ProgressListener listener) {
        this(parent, input, null, listener);
    }

    /**
     * Constructor with everything
     * 
     * @param parent          the parent composite
     * @param input           the browser source
     * @param browserFunction callback applied to the browser; enables javascript
     * @param listener        the listener to use
     */
    public WebBrowserView(Composite parent, IWebBrowserSource input, Consumer<Browser> browserFunction,
            ProgressListener listener) {
        super(parent, SWT.NONE);

        // Creates the browser widget
        this.browser = new Browser(this, SWT.NULL);

        // enable JavaScript only when a customization callback is provided
        this.browser.setJavascriptEnabled(browserFunction != null);

        // apply the customization callback
        if(browserFunction != null)
            browserFunction.accept(this.browser);

        // disable any menu
        this.browser.setMenu(new Menu(this));

        // A hint of -1 means no size was given. Fixed bounds are used only when both hints are
        // set; otherwise the browser fills this composite.
        if(input.getWidthHint() != -1 && input.getHeightHint() != -1)
            this.browser.setBounds(0, 0, input.getWidthHint(), input.getHeightHint());
        else
            setLayout(new FillLayout());

        if(input.isImage()) {
            // resize the dimensions of the browser to fit the image
            this.browser.addListener(SWT.Resize, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    Rectangle bounds = parent.getBounds();
                    // Images are sized at 200 px times scale, capped by the parent's bounds. For
                    // example, a scale of 1.4 gives 280 px, unless the parent is smaller.
                    browser.setBounds(0, 0, Math.min(bounds.width, (int) (INITIAL_SVG_SIZE * scale)),
                            Math.min(bounds.height, (int) (INITIAL_SVG_SIZE * scale)));
                }
            });

            // Bounds are reapplied on paint because the wheel handler only calls redraw. This is
            // what makes a scale change take effect.
            this.browser.addListener(SWT.Paint, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    Rectangle bounds = parent.getBounds();
                    browser.setBounds(0, 0, Math.min(bounds.width, (int) (INITIAL_SVG_SIZE * scale)),
                            Math.min(bounds.height, (int) (INITIAL_SVG_SIZE * scale)));
                }
            });
            this.browser.addListener(SWT.MouseWheel, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // A positive wheel count zooms in by 0.2 and anything else zooms out by 0.2,
                    // regardless of how many notches were scrolled.
                    if(event.count > 0) {
                        scale += 0.2f;
                    }
                    else {
                        scale -= 0.2f;
                    }
                    // Scale never drops below 0.2, which keeps the image at least 40 px, as long
                    // as the parent is larger.
                    scale = Math.max(scale, 0.2f);
                    browser.redraw();
                }
            });
        }
        // The listener is attached before content is loaded, so it sees the initial load's
        // progress.
        if(listener != null) {
            this.browser.addProgressListener(listener);
        }
        // A URL source is navigated to. Otherwise, the source's text is rendered inline as HTML or
        // SVG markup.
        if(input.isUrl()) {
            this.browser.setUrl(input.getUrl());
        }
        else {
            this.browser.setText(input.getText());
        }
    }
}
