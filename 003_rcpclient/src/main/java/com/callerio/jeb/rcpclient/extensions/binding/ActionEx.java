/*
 * Turns an integer accelerator into the text that menus show, leaving all of the formatting to
 * JFace's LegacyActionTools.
 */
package com.callerio.jeb.rcpclient.extensions.binding;

import org.eclipse.jface.action.LegacyActionTools;

/**
 * Helpers for the client's actions.
 */
public class ActionEx {
    /**
     * @param keycode an accelerator: SWT modifier masks and a key, such as SWT.MOD1 | 'K'
     * @return the accelerator as the menus show it, such as "Ctrl+K"
     */
    public static String getAcceleratorAsString(int keycode) {
        return LegacyActionTools.convertAccelerator(keycode);
    }
}
