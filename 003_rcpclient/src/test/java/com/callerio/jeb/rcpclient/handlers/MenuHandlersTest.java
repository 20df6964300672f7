/*
 * Runs two Internal menu commands through select and reads what they output. The performance
 * counters are printed to the client's log document and then cleared. The image check reports on
 * the images the asset manager tracks, and its output is captured through a temporary GlobalLog
 * destination that the finally block always removes.
 */
package com.callerio.jeb.rcpclient.handlers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.Perflog;
import com.callerio.jeb.core.input.FileInput;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.util.logging.GlobalLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class MenuHandlersTest extends ClientTestBase {
    @Test
    void performanceCountersArePrintedThenReset() throws Exception {
        // the engine counts the units it processes
        File f = File.createTempFile("counted", ".bin", home);
        // Processing an empty temporary file is enough to give the unit.process counter something
        // to print.
        RcpClientContext.getInstance().getOpenedProject().processInput(new FileInput(f));
        select("Internal", "Print Performance Counters");
        String console = RcpClientContext.getInstance().getLogDocument().get();
        assertTrue(console.contains("[I] Global counters:\n"), console);
        assertTrue(console.contains("[I] unit.process:\n"), console);
        select("Internal", "Reset Performance Counters");
        // After the reset command, Perflog holds no counters.
        assertTrue(Perflog.isEmpty());
    }

    @Test
    void trackedImagesAreVerified() {
        List<String> lines = new ArrayList<>();
        Consumer<String> dest = lines::add;
        GlobalLog.addDestination(dest);
        try {
            // Loading the image makes the asset manager track it, so the first check reports every
            // tracked image as alive.
            UIAssetManager.getInstance().getImage("eclipse/class_hi.png");
            select("Internal", "Verify Tracked SWT Images");
            assertTrue(lines.stream().anyMatch(l -> l.contains("all alive")), lines.toString());
            // Disposing the image obtained for the same path makes the next check count one
            // disposed image; lines keeps both reports, so each assertion looks only for its own
            // phrase.
            UIAssetManager.getInstance().getImage("eclipse/class_hi.png").dispose();
            select("Internal", "Verify Tracked SWT Images");
            assertTrue(lines.stream().anyMatch(l -> l.contains("1 disposed")), lines.toString());
        }
        finally {
            // Removing the destination keeps log lines from later tests out of this list.
            GlobalLog.removeDestination(dest);
        }
    }
}
