/*
 * Hands out the JFace text font as the fixed-width code font, and sets it on controls that
 * register.
 */
package com.callerio.jeb.rcpclient;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * The fonts of the client's views.
 */
public class FontManager {
    /**
     * @return the fixed-width font of code and text views
     */
    public Font getCodeFont() {
        return JFaceResources.getTextFont();
    }

    /**
     * Gives the control the code font.
     */
    public void registerWidget(Control ctl) {
        ctl.setFont(getCodeFont());
    }
}
