/*
 * Wraps a StyleInfo and turns its optional foreground and background integers into SWT colors from
 * the shared registry. Both are read on every call, and null means the viewer's default color.
 */
package com.callerio.jeb.rcpclient.iviewers;

import com.callerio.jeb.core.output.text.StyleInfo;
import com.callerio.jeb.rcpclient.extensions.SwtRegistry;

import org.eclipse.swt.graphics.Color;

/**
 * The SWT colors of a style.
 */
public class Style {
    private StyleInfo info;

    public Style(StyleInfo info) {
        this.info = info;
    }

    /**
     * @return the foreground color, null for the default one
     */
    public Color getColor() {
        return toColor(info.getForegroundColor());
    }

    /**
     * @return the background color, null for the default one
     */
    public Color getBackgroungColor() {
        return toColor(info.getBackgroundColor());
    }

    /**
     * A null integer means the style leaves that color unset; any other value is handed to the
     * registry, which supplies the Color.
     */
    private static Color toColor(Integer rgb) {
        return rgb == null ? null : SwtRegistry.getInstance().getColor(rgb);
    }
}
