/*
 * Callback that ContextMenu calls on every opening of a menu, handing it a manager that has
 * already been emptied.
 */
package com.callerio.jeb.rcpclient.operations;

import org.eclipse.jface.action.IMenuManager;

/**
 * Provider of the entries of a context menu, asked each time the menu is about to show.
 */
public interface IContextMenu {
    void fillContextMenu(IMenuManager menuMgr);
}
