/*
 * Describes one window part by its element id and label, and exposes the manager of its view and
 * whether its tab is selected.
 */
package com.callerio.jeb.rcpclient.extensions.app.model;

/**
 * A part of the client's window: a view shown in a tab, run by its manager.
 */
public interface IMPart {
    String getElementId();

    String getLabel();

    /**
     * @return the manager of the part's view
     */
    Object getManager();

    /**
     * @return true if the part's view is visible (its tab is selected)
     */
    boolean isShown();
}
