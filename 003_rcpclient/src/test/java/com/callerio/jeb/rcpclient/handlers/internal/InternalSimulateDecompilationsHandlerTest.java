package com.callerio.jeb.rcpclient.handlers.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.util.io.IO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Internal > Simulate Decompilations on a .jar of two classes, one with an inner class.
 */
class InternalSimulateDecompilationsHandlerTest extends ClientTestBase {
    /**
     * Car holds an inner class Wheel, compiled as Car$Wheel, which the command must not count as
     * top-level.
     */
    static final String[][] SOURCES = {{"Engine", "public class Engine { int rpm; void start() {} }"},
            {"Car", "public class Car { Engine e = new Engine(); class Wheel { int size; } }"}};

    /** Runs the command and gives back the text of the message it ends with. */
    private static String simulate() {
        List<String> texts = new ArrayList<>();
        // closeBox is set up before select because the command ends with a modal information box;
        // its texts are joined with newlines.
        closeBox("Information", texts);
        select("Internal", "Simulate Decompilations");
        return String.join("\n", texts);
    }

    @Test
    void topLevelClassesAreDecompiled() throws Exception {
        ICodeUnit unit = (ICodeUnit)open(jar("simul", SOURCES));
        RcpClientContext.getInstance().getPartManager().create(unit, true);
        IDecompilerUnit decomp = DecompilerHelper.getDecompiler(unit);

        // The stop file must exist while the first run is going, and deleting it in finally lets
        // the second run go through both classes.
        File stop = IO.createTempFile("DECOMP.STOP");
        stop.createNewFile();
        try {
            // the stop file ends the run after the first class
            assertTrue(simulate().contains("Decompiled 1 top-level classes"));
        }
        finally {
            stop.delete();
        }

        assertTrue(simulate().contains("Decompiled 2 top-level classes"));
        waitFor(() -> decomp.getDecompiledUnit("Lsimul/Engine;") != null && decomp.getDecompiledUnit("Lsimul/Car;") != null);
        assertEquals(2, decomp.getChildren().size());
        // the inner class is left out
        assertNull(decomp.getDecompiledUnit("Lsimul/Car$Wheel;"));
    }
}
