package com.callerio.jeb.rcpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Navigation > Auto-decompile code: the caret of a .jar's code view moves over its classes.
 */
class AutoDecompilerTest extends ClientTestBase {
    static final String AUTO = "Auto-decompile code [experimental, dexdec only]";

    @Test
    void caretMovesDecompileWhenTheSettingIsOn() throws Exception {
        ICodeUnit unit = (ICodeUnit)open(jar("auto", new String[][]{{"Valve", "public class Valve { void open() {} }"},
                {"Gauge", "public class Gauge { int read() { return 1; } }"}}));
        PartManager pm = RcpClientContext.getInstance().getPartManager();
        IMPart codePart = pm.create(unit, true);
        UnitPartManager code = pm.getUnitPartManager(codePart);
        IDecompilerUnit decomp = DecompilerHelper.getDecompiler(unit);

        if(menuItem("Navigation", AUTO).getSelection()) {
            select("Navigation", AUTO);
        }
        code.setActiveAddress("Lauto/Valve;->open()V", null, false, true);
        assertNull(decomp.getDecompiledUnit("Lauto/Valve;"));

        select("Navigation", AUTO);
        try {
            assertTrue(menuItem("Navigation", AUTO).getSelection());
            assertTrue(settingsAfterRestart().getBoolean(".ui.AutoDecompileCode"));
            code.setActiveAddress("Lauto/Gauge;->read()I", null, false, true);
            List<UnitPartManager> shown = pm.getPartManagersForUnit(decomp.getDecompiledUnit("Lauto/Gauge;"));
            assertEquals(1, shown.size());
            assertEquals("Lauto/Gauge;->read()I",
                    shown.get(0).getActiveFragment().getActiveAddress(AddressConversionPrecision.FINE));
            // the source is shown without taking the focus from the code view
            assertSame(codePart, pm.getActivePart());
        }
        finally {
            select("Navigation", AUTO);
        }
        assertFalse(menuItem("Navigation", AUTO).getSelection());
        assertFalse(settingsAfterRestart().getBoolean(".ui.AutoDecompileCode"));
    }
}
