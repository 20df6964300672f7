/*
 * Holds one registry for the default display, created by getInstance on first use or after the
 * display it served was disposed. Colors are cached by their 0xRRGGBB value, so equal values share
 * one Color. All cached colors are disposed together with the display.
 */
package com.callerio.jeb.rcpclient.extensions;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * SWT resources shared by the client, created once for the display and disposed with it.
 */
public class SwtRegistry {
    private static SwtRegistry instance;

    private final Display display;
    private final Map<Integer, Color> colors = new HashMap<>();

    public static synchronized SwtRegistry getInstance() {
        if(instance == null || instance.display.isDisposed()) {
            instance = new SwtRegistry(Display.getDefault());
        }
        return instance;
    }

    private SwtRegistry(Display display) {
        this.display = display;
        display.disposeExec(() -> colors.values().forEach(Color::dispose));
    }

    public Display getDisplay() {
        return display;
    }

    /**
     * @param rgb the color, as 0xRRGGBB
     */
    public Color getColor(int rgb) {
        // Example: 0x336699 gives red 0x33, green 0x66 and blue 0x99.
        return colors.computeIfAbsent(rgb, k -> new Color(display, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF));
    }
}
