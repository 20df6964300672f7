package com.callerio.jeb.rcpclient;

import com.callerio.jeb.client.api.UnitFragmentPosition;
import com.callerio.jeb.rcpclient.parts.PartManager;

/**
 * The client's context, as its views see it.
 */
public interface IRcpClientContext {
    PartManager getPartManager();

    ThemeManager getThemeManager();

    /**
     * Tells the listeners registered with the context that the caret or the active item of a unit
     * fragment moved.
     */
    void notifyUnitFragmentPositionChanged(UnitFragmentPosition position);
}
