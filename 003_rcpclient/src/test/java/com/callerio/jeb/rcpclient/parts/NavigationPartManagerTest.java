/*
 * Tests the navigation history part and the Jump to dialog on small files filled with zeros that
 * are opened as units. Moves within a unit and switches between units add positions to the part
 * manager's global history. The history table shows those positions followed by one row for the
 * current position. A double-click in the table goes back to a past position and records the one
 * being left. The jump test fills the modal dialog from a block queued with later and then checks
 * both the new address and the dialog options stored in the settings.
 */
package com.callerio.jeb.rcpclient.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.input.FileInput;
import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.properties.impl.FilePropertyManager;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.GlobalPosition;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.dialogs.JumpToDialog;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

class NavigationPartManagerTest extends ClientTestBase {
    private static IUnit unit(String name, int size) throws Exception {
        File f = new File(home, name);
        // The file holds size zero bytes, so the unit's addresses run over that many bytes.
        Files.write(f.toPath(), new byte[size]);
        return RcpClientContext.getInstance().getOpenedProject().processInput(new FileInput(f));
    }

    private static String address(UnitPartManager upm) {
        return upm.getActiveFragment().getActiveAddress(AddressConversionPrecision.FINE);
    }

    @Test
    void movesFillTheHistoryAndADoubleClickGoesBack() throws Exception {
        PartManager pm = RcpClientContext.getInstance().getPartManager();
        // a.bin is 256 bytes, so 00000040h lies inside it.
        IMPart pa = pm.create(unit("a.bin", 256), true);
        UnitPartManager upa = pm.getUnitPartManager(pa);
        // Positions from earlier tests are already in the history; counts and rows are taken
        // relative to this size.
        int before = pm.getGlobalPositionHistory().get().size();
        assertTrue(upa.setActiveAddress("00000040h", null, true, true));
        // Opening b.bin records a.bin's position there. With the earlier move from 00000000h, that
        // adds two entries.
        pm.create(unit("b.bin", 64), true);

        select("Window", "Show Navigation History");
        IMPart nav = pm.getPartById("navigationHistory");
        assertSame(nav, pm.getActivePart());
        List<GlobalPosition> left = pm.getGlobalPositionHistory().get();
        assertEquals(before + 2, left.size());
        Table table = find(((PartManager.MPart)nav).item.getControl(), Table.class);
        // the positions left, then the row of the current position
        assertEquals(left.size() + 1, table.getItemCount());
        assertEquals("a.bin", table.getItem(before).getText(0));
        assertEquals("00000000h", table.getItem(before).getText(1));
        assertEquals("00000040h", table.getItem(before + 1).getText(1));
        assertEquals("a.bin", table.getItem(before + 1).getText(3));
        assertEquals("", table.getItem(before + 2).getText(0));

        table.setSelection(before);
        Menu menu = table.getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        item(menu, "Copy").notifyListeners(SWT.Selection, new Event());
        Clipboard clipboard = new Clipboard(display);
        // Copy puts the row's unit name and address into the clipboard, joined by a comma.
        assertEquals("a.bin,00000000h", clipboard.getContents(TextTransfer.getInstance()));
        clipboard.dispose();

        table.setSelection(before);
        // A double-click on the first new row takes the view back to a.bin at 00000000h.
        table.notifyListeners(SWT.DefaultSelection, new Event());
        assertSame(pa, pm.getActivePart());
        assertEquals("00000000h", address(upa));
        // leaving b.bin recorded its position
        assertEquals("b.bin", pm.getGlobalPositionHistory().get().get(before + 2).getUnit().getName());
    }

    @Test
    void jumpToMovesTheActiveUnitViewAndStoresItsOptions() throws Exception {
        PartManager pm = RcpClientContext.getInstance().getPartManager();
        UnitPartManager upm = pm.getUnitPartManager(pm.create(unit("c.bin", 256), true));
        // Runs while the dialog is open, since the menu command below blocks until the dialog is
        // closed.
        later(() -> {
            JumpToDialog dlg = JebDialog.getInstance(JumpToDialog.class);
            for(Button b : findAll(dlg.getShell(), Button.class)) {
                // Ticks every check box and sends Selection, since setSelection alone does not run
                // the dialog's listeners. The three options checked below are then stored.
                if((b.getStyle() & SWT.CHECK) != 0) {
                    b.setSelection(true);
                    b.notifyListeners(SWT.Selection, new Event());
                }
            }
            find(dlg.getShell(), StyledText.class).setText("00000020h");
            // OK jumps to 00000020h, which is inside the 256-byte c.bin.
            dlg.getButtonByStyle(SWT.OK).notifyListeners(SWT.Selection, new Event());
        });
        select("Action", "Jump to...");
        assertEquals("00000020h", address(upm));
        FilePropertyManager settings = settingsAfterRestart();
        assertTrue(settings.getBoolean(JumpToDialog.propCaseSensitive));
        assertTrue(settings.getBoolean(JumpToDialog.propDisableAutoLoad));
        assertTrue(settings.getBoolean(JumpToDialog.propDisableDescription));
    }

    private static MenuItem item(Menu menu, String text) {
        for(MenuItem item : menu.getItems()) {
            if(item.getText().equals(text)) {
                return item;
            }
        }
        // Fails the test with the missing item's label rather than returning null.
        throw new AssertionError("no menu item " + text);
    }
}
