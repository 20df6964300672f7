/*
 * Parses shortcut text into a JFace key stroke and reports bad input as null instead of as an
 * exception.
 */
package com.callerio.jeb.rcpclient.extensions.binding;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;

/**
 * The client's keyboard shortcuts.
 */
public class KeyShortcutsManager {
    /**
     * @param shortcut a shortcut in the formal form of key strokes, such as "CTRL+SPACE"
     * @return the key stroke, or null if the text is not one
     */
    public static KeyStroke parseShortcutToKeystroke(String shortcut) {
        try {
            return KeyStroke.getInstance(shortcut);
        }
        catch(ParseException | IllegalArgumentException e) {
            return null;
        }
    }
}
