/*
 * Opens a jar as a unit, sets a comment and adds a warning notification at one method address,
 * then opens a file that is not a class file so that the engine reports it as corrupt. With the
 * notification selector open, the queued block reads the table rows, selects the warning, presses
 * a button by its id and cancels. After open returns, the test checks that the client's most
 * recently focused part now has that address active.
 */
package com.callerio.jeb.rcpclient.dialogs;

import static com.callerio.jeb.rcpclient.DialogDriver.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.IUnitNotification;
import com.callerio.jeb.core.units.NotificationType;
import com.callerio.jeb.core.units.UnitUtil;
import com.callerio.jeb.core.units.impl.Comment;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.parts.PartManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

/**
 * The notifications of the project's units: one that the engine gives for a bad class file, one
 * that a plugin adds at an address of a code unit.
 */
class NotificationSelectorDialogTest extends ClientTestBase {
    /**
     * One address serves for both the comment and the notification, so the warning row shows the
     * comment too.
     */
    static final String ADDR = "Lvalves/Valve;->open()V";

    @Test
    void notificationsAreListedAndNavigated() throws Exception {
        IInteractiveUnit unit = (IInteractiveUnit)open(
                jar("valves", new String[][] {{"Valve", "public class Valve { public void open() {} }"}}));
        // The comment text appears as the last column of the warning's row.
        unit.getCommentManager().setComment(ADDR, new Comment("opens it", null));
        unit.getNotificationManager().addNotification(new IUnitNotification() {
            @Override
            public NotificationType getType() {
                return NotificationType.WARNING;
            }

            @Override
            public String getDescription() {
                return "Opens without a check";
            }

            @Override
            public String getAddress() {
                return ADDR;
            }
        });
        // Plain text under a .class name, so the engine's notification for it is of type
        // CORRUPTION.
        File bad = new File(Files.createTempDirectory("notes").toFile(), "Bad.class");
        Files.writeString(bad.toPath(), "no class");
        IUnit badUnit = open(bad);

        RcpClientContext context = RcpClientContext.getInstance();
        NotificationSelectorDialog dlg = new NotificationSelectorDialog(mainShell, context);
        later(() -> {
            Table table = find(dlg.getShell(), Table.class);
            List<String> rows = rows(table);
            // Columns are joined by '|': unit path, type, description, address, then "open" and
            // the comment. The corruption row leaves its last three columns empty.
            String warning = UnitUtil.buildFullyQualifiedUnitPath(unit) + "|WARNING|Opens without a check|" + ADDR
                    + "|open|opens it";
            String corruption = UnitUtil.buildFullyQualifiedUnitPath(badUnit) + "|CORRUPTION|"
                    + badUnit.getNotificationManager().getNotifications().get(0).getDescription() + "|||";
            assertTrue(rows.containsAll(List.of(warning, corruption)), rows.toString());
            table.setSelection(rows.indexOf(warning));
            // Presses the dialog button with that id while the warning is selected; the final
            // assertion expects the client to have navigated to the warning's address.
            press(dlg, 805306368);
            // Cancelling then closes the dialog, and the navigation done by the earlier press
            // remains.
            press(dlg, SWT.CANCEL);
        });
        dlg.open();
        PartManager pm = context.getPartManager();
        // The part focused last is the one the navigation opened, and its active fragment's fine
        // address must be the warning's address.
        assertEquals(ADDR, pm.getUnitPartManager(pm.getMostRecentlyFocused(pm.getAllParts())).getActiveFragment()
                .getActiveAddress(AddressConversionPrecision.FINE));
    }
}
