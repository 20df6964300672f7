/*
 * Shows a binary unit's input as a page in an embedded web browser, built on first display rather
 * than at construction. lazyInitialization reads all input bytes through export, wraps them with
 * the unit's name in a WebBrowserSource, and hands that to a WebBrowserViewer whose control
 * becomes the fragment's primary widget.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.IBinaryUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.webbrowser.IWebBrowserSource;
import com.callerio.jeb.rcpclient.extensions.webbrowser.WebBrowserSource;
import com.callerio.jeb.rcpclient.extensions.webbrowser.WebBrowserViewer;
import com.callerio.jeb.rcpclient.parts.ILazyView;
import com.callerio.jeb.util.io.IO;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class WebBrowserFragment extends AbstractNotAddressableUnitFragment<IBinaryUnit> implements ILazyView {
    private static final ILogger logger = GlobalLog.getLogger(WebBrowserFragment.class);

    private WebBrowserViewer viewer;
    private IWebBrowserSource doc;

    public WebBrowserFragment(Composite parent, int style, IRcpClientContext rcpCtx, IBinaryUnit unit) {
        super(parent, style, unit, null, rcpCtx);
        // FillLayout lets whichever single child is created later, viewer or error label, take the
        // fragment's whole area.
        setLayout(new FillLayout());
    }

    @Override
    public void lazyInitialization() {
        try {
            // export() returns null if the input cannot be read, and the source then throws. An
            // IOException from building the source leaves viewer and doc null, and the fragment
            // shows its message instead of a page.
            doc = new WebBrowserSource(unit.getName(), export());
            viewer = new WebBrowserViewer(this);
            viewer.setInput(doc);
            setPrimaryWidget(viewer.getControl());
        }
        catch(IOException e) {
            logger.catching(e);
            // The exception text is shown in place of the page, so the failure stays visible to
            // the user and not only in the log.
            new Label(this, SWT.WRAP).setText(e.toString());
        }
    }

    @Override
    public byte[] export() {
        IInput input = this.getUnit().getInput();
        // The whole input is loaded into memory, and try-with-resources closes the stream on
        // success and on failure alike.
        try(InputStream in = input.getStream()) {
            return IO.readInputStream(in);
        }
        catch(IOException e) {
            logger.catching(e);
            return null;
        }
    }

    @Override
    public FragmentType getFragmentType() {
        // The fragment reports itself as text even though its content is rendered by a browser.
        return AbstractUnitFragment.FragmentType.TEXT;
    }

    @Override
    public String getActiveAddress(AddressConversionPrecision precision) {
        // A browser page has no unit address, so no active address is reported at any precision.
        return null;
    }
}
