/*
 * Remembers shell bounds in a static map keyed by name, for as long as the class is loaded. wrap
 * applies the bounds saved under the key, if any, and adds a close listener that saves the shell's
 * bounds again. With NONE or null nothing is restored or saved. With SIZE only the width and
 * height are reused, and with SIZE_AND_POSITION the whole rectangle.
 */
package com.callerio.jeb.rcpclient.extensions;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Keeps the bounds of a kind of shell when it closes, and gives them back to the next shell of
 * that kind.
 */
public class ShellWrapper {
    public enum BoundsRestorationType {
        NONE,
        SIZE,
        SIZE_AND_POSITION
    }

    private static final Map<String, Rectangle> savedBounds = new HashMap<>();

    public static void wrap(Shell shell, String key, BoundsRestorationType type) {
        if(type == null || type == BoundsRestorationType.NONE) {
            return;
        }
        Rectangle r = savedBounds.get(key);
        if(r != null) {
            if(type == BoundsRestorationType.SIZE_AND_POSITION) {
                shell.setBounds(r);
            }
            else {
                shell.setSize(r.width, r.height);
            }
        }
        shell.addListener(SWT.Close, e -> savedBounds.put(key, shell.getBounds()));
    }
}
