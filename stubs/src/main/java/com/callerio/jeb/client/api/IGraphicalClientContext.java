// Stand-in for the client API: what a script sees of a client with a user interface.
package com.callerio.jeb.client.api;

import com.callerio.jeb.core.IRuntimeProject;

public interface IGraphicalClientContext {
    /** The project the client has opened, or null. */
    IRuntimeProject getMainProject();

    /**
     * Shows a message and waits for the user to press a button.
     * 
     * @param iconType a JFace MessageDialog kind (INFORMATION, WARNING, ERROR...); null for
     *            INFORMATION
     * @param buttons the buttons' labels; null for a single OK
     * @return the index of the button pressed, -1 if the box was closed otherwise
     */
    int displayMessageBox(String caption, String message, Integer iconType, String[] buttons);
}
