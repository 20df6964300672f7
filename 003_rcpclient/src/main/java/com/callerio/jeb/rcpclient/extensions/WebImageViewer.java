/*
 * Loads a browser source in a WebBrowserView and captures the rendered page as an SWT Image. When
 * loading completes, a worker thread retries the capture up to three times on the UI thread, 50 ms
 * apart. The first usable image goes to the caller's callback, after which the view is disposed. A
 * capture is rejected if it is identical to a blank image of the browser's size or if its
 * dimensions differ from the source's hints. WebpDocument turns a binary unit's bytes and the
 * theme background colour into such a source.
 */
package com.callerio.jeb.rcpclient.extensions;

import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.units.IBinaryUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.controls.WebBrowserView;
import com.callerio.jeb.rcpclient.extensions.webbrowser.IWebBrowserSource;
import com.callerio.jeb.rcpclient.extensions.webbrowser.WebBrowserSource;
import com.callerio.jeb.util.collect.ArrayUtil;
import com.callerio.jeb.util.format.Formatter;
import com.callerio.jeb.util.io.IO;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;

public class WebImageViewer {
    private static final ILogger logger = GlobalLog.getLogger(WebImageViewer.class);

    private static boolean DEBUG_MODE = false;
    private WebBrowserView webview;

    /**
     * A browser source made from the unit's name, all bytes of its input and the theme background
     * as '#' followed by the hex bytes of red, green and blue.
     */
    public static class WebpDocument extends WebBrowserSource {
        public WebpDocument(IRcpClientContext context, IBinaryUnit unit) throws IOException {
            super(unit.getName(), export(unit), getBgColor(context));
        }

        @Override
        public boolean isImage() {
            return false;
        }

        private static String getBgColor(IRcpClientContext context) {
            Color c = context.getThemeManager().getBackgroundColor();
            return c == null ? "#E8E8E7" : "#" + Formatter
                    .byteArrayToHexString(new byte[] { (byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue() });
        }
    }

    public WebImageViewer(Composite parent, IWebBrowserSource input, Consumer<Image> callback) {
        webview = new WebBrowserView(parent, input, null, new ProgressListener() {
            @Override
            public void changed(ProgressEvent event) {
            }

            @Override
            public void completed(ProgressEvent event) {
                retrieveImageSafe(event, input, image -> {
                    // A page that completes loading more than once delivers more images: the
                    // first one is kept, the later ones are dropped.
                    if(webview == null) {
                        image.dispose();
                        return;
                    }
                    // Outside debug mode, the view is disposed and cleared once the first image
                    // arrives, so any later completion hits the null check above.
                    if(!DEBUG_MODE) {
                        webview.dispose();
                        webview = null;
                    }
                    callback.accept(image);
                });
            }
        });
    }

    private static void retrieveImageSafe(ProgressEvent event, IWebBrowserSource input, Consumer<Image> callback) {
        try {
            // The retries run on a separate thread so the sleeps do not block the UI. Each attempt
            // goes through syncExec because the browser and images must be used on the display
            // thread.
            new Thread(() -> {
                DelayedImageCheckedRunnable r = new DelayedImageCheckedRunnable(event, input);
                // If all three attempts return null, the callback is never called.
                for(int i = 0; i < 3; i++) {
                    event.widget.getDisplay().syncExec(r);
                    if(r.lastGen != null) {
                        // The callback also runs on the UI thread, through syncExec.
                        event.widget.getDisplay().syncExec(() -> callback.accept(r.lastGen));
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    }
                    catch(InterruptedException e1) {
                    }
                }
            }).start();
        }
        catch(RuntimeException e) {
            // Only failures to create or start the thread arrive here. Exceptions inside the
            // thread are not caught by this block.
            logger.catching(e, "Can not render " + input.getName());
        }
    }

    /**
     * Keeps the result of the last attempt so the worker thread can read it after syncExec
     * returns.
     */
    private static class DelayedImageCheckedRunnable implements Runnable {
        private ProgressEvent event;
        private IWebBrowserSource input;
        private Image lastGen;

        public DelayedImageCheckedRunnable(ProgressEvent event, IWebBrowserSource input) {
            this.lastGen = null;
            this.event = event;
            this.input = input;
        }

        @Override
        public void run() {
            this.lastGen = onProgressCompleted(event, input);
        }
    }

    public static Image onProgressCompleted(ProgressEvent event, IWebBrowserSource input) {
        Browser browser = (Browser)event.widget;
        return onProgressCompleted(browser, input);
    }

    /**
     * A null result means no usable capture yet. A width or height hint of 0 gives null at once,
     * and -1 in either hint skips the size check.
     */
    public static Image onProgressCompleted(Browser browser, IWebBrowserSource input) {
        int width = input.getWidthHint();
        int height = input.getHeightHint();
        if(width == 0 || height == 0) {
            return null;
        }

        Image image = convertToImage(browser);
        // Safety checks
        if(equalsDefaultBrowserImage(image, browser)) {
            image.dispose();
            return null;
        }

        try {
            ImageData transparentImage = image.getImageData();
            // A background of "#rrggbb" has its digits after '#' parsed as base 16 and used as the
            // transparent pixel. If parsing fails, the error is logged and the untouched capture
            // is returned.
            transparentImage.transparentPixel = Integer.parseInt(input.getBackground().substring(1), 16);
            // On a size mismatch, the browser is resized to the hints and the capture is dropped,
            // so a later attempt can capture at the right size.
            if(width != -1 && height != -1 && (transparentImage.width != width || transparentImage.height != height)) {
                // Wrong sizes data dropped
                browser.setBounds(0, 0, width, height);
                browser.update();
                image.dispose();
                return null;
            }
            // The image is rebuilt from the modified data because the transparent pixel only takes
            // effect in a new Image. The first capture is then disposed.
            Image image2 = new Image(browser.getDisplay(), transparentImage);
            image.dispose();
            image = image2;
        }
        catch(NumberFormatException e) {
            logger.catchingSilent(e);
        }
        UIUtil.dbgImageResTrack(image);
        return image;
    }

    /**
     * Paints the browser at its current bounds into a new image of the same size. The GC is
     * disposed even if printing throws, and the caller owns the returned image.
     */
    private static Image convertToImage(Browser browser) {
        Image image = new Image(browser.getDisplay(), browser.getBounds().width, browser.getBounds().height);
        GC gc = null;
        try {
            gc = new GC(image);
            browser.print(gc);
        }
        finally {
            if(gc != null) {
                gc.dispose();
            }
        }
        return image;
    }

    private static boolean equalsDefaultBrowserImage(Image image, Browser browser) {
        Image imageCheck = new Image(browser.getDisplay(), browser.getBounds().width, browser.getBounds().height);
        try {
            byte[] imgCheckData = imageCheck.getImageData().data;
            // The comparison covers the reference image's data length, starting at offset 0 in
            // both arrays.
            return ArrayUtil.equalsBytes(image.getImageData().data, 0, imgCheckData, 0, imgCheckData.length);
        }
        finally {
            imageCheck.dispose();
        }
    }

    /**
     * Reads the whole input stream into memory, and try-with-resources closes the stream. On
     * IOException the error is logged and null is returned.
     */
    public static byte[] export(IBinaryUnit unit) {
        IInput input = unit.getInput();
        try {
            try (InputStream in = input.getStream()) {
                return IO.readInputStream(in);
            }
        }
        catch(IOException e) {
            logger.catching(e);
            return null;
        }
    }

}
