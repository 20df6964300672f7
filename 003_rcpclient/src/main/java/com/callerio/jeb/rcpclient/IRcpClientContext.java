/*
 * Gives views a narrow view of the client: its managers, settings, telemetry, network access,
 * error handler and shell. It also lets them broadcast caret moves. RcpClientContext implements
 * it.
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.client.api.UnitFragmentPosition;
import com.callerio.jeb.client.telemetry.Telemetry;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.util.net.Net;

import org.eclipse.swt.widgets.Shell;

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

    IPropertyManager getPropertyManager();

    Telemetry getTelemetry();

    Net getNetworkUtility();

    /**
     * The handler only logs, so errors passed here never reach a dialog.
     */
    ErrorHandler getErrorHandler();

    /**
     * @return the active shell, else the main shell
     */
    Shell getActiveShell();
}
