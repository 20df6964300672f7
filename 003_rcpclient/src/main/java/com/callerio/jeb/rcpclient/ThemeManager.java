/*
 * Supplies the platform's widget background color; system colors belong to the display, so callers
 * must not dispose it.
 */
package com.callerio.jeb.rcpclient;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * The colors of the client: those of the platform's widgets.
 */
public class ThemeManager {
    public Color getBackgroundColor() {
        return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
    }
}
