/*
 * Gives access to the shared history of GlobalPosition entries kept for the client's views.
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.util.collect.ItemHistory;

/**
 * Manager of the client's views, which keeps the history of the positions the user left.
 */
public interface IViewManager {
    ItemHistory<GlobalPosition> getGlobalPositionHistory();
}
