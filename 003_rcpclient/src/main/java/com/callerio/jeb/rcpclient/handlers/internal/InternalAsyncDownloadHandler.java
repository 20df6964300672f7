/*
 * Internal command that starts a context task, labeled as an update check, which downloads a fixed
 * binary into a freshly created temporary file through Net.downloadBinary. The task's progress
 * callback is passed to the download so progress can be reported while it runs. An IOException
 * from creating the file or from the download is only logged.
 */
package com.callerio.jeb.rcpclient.handlers.internal;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.util.base.RunnableWithProgressCallback;
import com.callerio.jeb.util.io.IO;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;
import com.callerio.jeb.util.net.Net;

import java.io.File;
import java.io.IOException;

public class InternalAsyncDownloadHandler extends JebBaseHandler {
    private static final ILogger logger = GlobalLog.getLogger(InternalAsyncDownloadHandler.class);

    public InternalAsyncDownloadHandler() {
        super(null, "Async Download", null, null);
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        // The work runs inside executeTask. The callback field used in the download call comes
        // from RunnableWithProgressCallback, not from this handler.
        context.executeTask("Checking for update", new RunnableWithProgressCallback() {
            @Override
            public void run() {
                try {
                    Net net = new Net();
                    File dstfile = IO.createTempFile();
                    net.downloadBinary(dstfile, "https://www.vendor.example/dl?jebdemox86", null, null,
                            callback);
                }
                catch(IOException e) {
                    // The exception is logged and swallowed, so the task returns normally and this
                    // handler shows no error to the user.
                    logger.catching(e);
                }
            }
        });
    }
}
