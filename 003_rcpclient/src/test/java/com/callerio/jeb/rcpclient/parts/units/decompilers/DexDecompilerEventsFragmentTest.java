package com.callerio.jeb.rcpclient.parts.units.decompilers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

/**
 * The events view of the decompiler of a .jar, after Action > Decompile.
 */
class DexDecompilerEventsFragmentTest extends ClientTestBase {
    private static void menu(Table table, String text) {
        Menu menu = table.getMenu();
        // Show is sent first so that a menu that fills its items on showing has them before the
        // search.
        menu.notifyListeners(SWT.Show, new Event());
        for(MenuItem item : menu.getItems()) {
            if(item.getText().equals(text)) {
                item.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    @Test
    void eventsAreListedCopiedAndJumpedTo() throws Exception {
        RcpClientContext context = RcpClientContext.getInstance();
        context.getUiProperties().setAutoDecompileCode(false);
        ICodeUnit unit = (ICodeUnit)open(jar("events", new String[][]{{"Valve", "public class Valve { void open() {} }"}}));
        PartManager pm = context.getPartManager();
        IMPart codePart = pm.create(unit, true);
        UnitPartManager code = pm.getUnitPartManager(codePart);
        IDecompilerUnit decomp = DecompilerHelper.getDecompiler(unit);
        for(int i = 0; i < 2; i++) {
            pm.focus(codePart);
            assertTrue(code.setActiveAddress("Levents/Valve;->open()V", null, false, true));
            select("Action", "Decompile");
        }
        waitFor(() -> decomp.getDecompiledUnit("Levents/Valve;") != null);

        UnitPartManager upm = pm.getUnitPartManager(pm.create(decomp, true));
        assertTrue(upm.getActiveFragment() instanceof DexDecompilerEventsFragment);
        Table table = find(upm.getActiveFragment(), Table.class);
        // the same event twice: shown once
        waitFor(() -> table.getItemCount() == 1);
        assertEquals("Levents/Valve;", table.getItem(0).getText(0));
        assertEquals("INFO", table.getItem(0).getText(1));
        menu(table, "Toggle show/hide duplicates");
        assertEquals(2, table.getItemCount());

        table.setSelection(0);
        menu(table, "Copy");
        Clipboard clipboard = new Clipboard(display);
        // The row is copied as comma-separated fields, with the message quoted because it contains
        // a comma.
        assertEquals("Levents/Valve;,INFO,\"Decompiled: 2 methods, 0 fields\"", clipboard.getContents(TextTransfer.getInstance()));
        clipboard.dispose();

        menu(table, "Jump to");
        assertSame(codePart, pm.getActivePart());
        assertEquals("Levents/Valve;", code.getActiveFragment().getActiveAddress(AddressConversionPrecision.FINE));
        // a double-click goes there too
        assertTrue(code.setActiveAddress("Levents/Valve;->open()V", null, false, true));
        table.notifyListeners(SWT.DefaultSelection, new Event());
        assertEquals("Levents/Valve;", code.getActiveFragment().getActiveAddress(AddressConversionPrecision.FINE));

        menu(table, "Reset all global events");
        // Resetting removes every event, which empties the table.
        assertEquals(0, table.getItemCount());
    }
}
