/*
 * Attaches a JFace context menu to one control and rebuilds it on every opening: the menu is
 * emptied, the provider adds entries for the current state, and then the handlers' enabled states
 * are refreshed.
 */
package com.callerio.jeb.rcpclient.operations;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;

/**
 * The context menu of a control: its entries are asked from an {@link IContextMenu} each time it
 * shows, and its handlers are enabled by their canExecute.
 */
public class ContextMenu {
    private Control ctl;

    public ContextMenu(Control ctl) {
        this.ctl = ctl;
    }

    public MenuManager addContextMenu(IContextMenu provider) {
        MenuManager menuMgr = new MenuManager();
        // Emptying the menu before each showing keeps entries from the previous opening from
        // piling up, because the listener adds them all again.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(mgr -> {
            provider.fillContextMenu(mgr);
            // This runs after the fill, so the enablement covers the entries that were just added.
            JebBaseHandler.updateEnabled(mgr);
        });
        ctl.setMenu(menuMgr.createContextMenu(ctl));
        return menuMgr;
    }
}
