package com.callerio.jeb.rcpclient.handlers.internal;

import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.SWT;

public class InternalVerifyTrackedImageObjectsHandler extends JebBaseHandler {
    private static final ILogger logger = GlobalLog.getLogger(InternalVerifyTrackedImageObjectsHandler.class);

    public InternalVerifyTrackedImageObjectsHandler() {
        super(null, "Verify Tracked SWT Images", null, null);

        // MOD1 is the platform's primary modifier, Ctrl on Windows and Linux and Command on macOS.
        setAccelerator(SWT.MOD1 | 'I');
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        UIUtil.dbgImageResVerify();
    }
}
