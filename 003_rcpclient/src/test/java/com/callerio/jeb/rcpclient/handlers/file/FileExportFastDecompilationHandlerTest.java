package com.callerio.jeb.rcpclient.handlers.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.ExportDecompiledCodeDialog;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.parts.PartManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * File > DEX Fast Decompilation... in this demo build.
 */
class FileExportFastDecompilationHandlerTest extends ClientTestBase {
    @Test
    void demoBuildWarnsAndExportsNothing() throws Exception {
        PartManager pm = RcpClientContext.getInstance().getPartManager();
        File bin = File.createTempFile("plain", ".bin", home);
        Files.write(bin.toPath(), new byte[0]);
        pm.create(open(bin), true);
        // only a code unit (or its decompiler or sources) can be exported
        assertFalse(menuItem("File", "DEX Fast Decompilation...").getEnabled());

        ICodeUnit unit = (ICodeUnit)open(jar("fastdec", new String[][]{{"Gear", "public class Gear { int teeth; }"}}));
        pm.create(unit, true);
        assertTrue(menuItem("File", "DEX Fast Decompilation...").getEnabled());
        List<String> shown = new ArrayList<>();
        later(() -> {
            if(JebDialog.getInstance(ExportDecompiledCodeDialog.class) != null) {
                shown.add("export dialog");
            }
            for(Shell box : display.getShells()) {
                if(box.isVisible() && box != mainShell) {
                    shown.add(box.getText());
                    box.close();
                }
            }
        });
        select("File", "DEX Fast Decompilation...");
        // the demo build stops at its warning, before the export dialog
        assertEquals(List.of("[249]"), shown);
        assertNull(DecompilerHelper.getDecompiler(unit).getDecompiledUnit("Lfastdec/Gear;"));
    }
}
