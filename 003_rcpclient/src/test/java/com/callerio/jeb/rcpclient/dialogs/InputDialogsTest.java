/*
 * Opens five settings dialogs the way their callers do and checks what each gives back. Every test
 * first calls the setters, then queues a block with later that reads the fields once the dialog
 * shows, edits them and presses a button. Only after that does it read the getters. The order
 * matters: open does not return until the queued block has pressed a button, so the setters must
 * run before open and the results can only be asserted after it.
 */
package com.callerio.jeb.rcpclient.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.util.TextHistory;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The dialogs that ask for settings, opened as their callers would, filled in and confirmed.
 */
class InputDialogsTest extends ClientTestBase {
    @Test
    void autoRenameSettingsAreReadOnOk() {
        AutoRenameDialog dlg = new AutoRenameDialog(mainShell, "Rename the items automatically");
        // The policy is given as a number and shows in its field as the decimal text "2".
        dlg.setInitialPolicy(2);
        // A null filter shows as an empty field rather than failing.
        dlg.setInitialFilter(null);
        later(() -> {
            assertEquals("2", dlg.wPolicy.getText());
            assertEquals("", dlg.wFilter.getText());
            // Typed as hex, yet getPolicy gives back 16, so the field's text is parsed rather than
            // kept as typed.
            dlg.wPolicy.setText("0x10");
            dlg.wFilter.setText("Lcom/a/");
            press(dlg, SWT.OK);
        });
        assertTrue(dlg.open());
        assertEquals(16, dlg.getPolicy());
        assertEquals("Lcom/a/", dlg.getFilter());
    }

    @Test
    void pathIsTheTypedTextOnOkAndNullOnCancel() {
        // A save dialog with a null title and an initial path, which fills the path field.
        PathDialog dlg = new PathDialog(mainShell, PathDialog.Type.SAVE_TO_FILE, null, "/tmp/a.txt");
        later(() -> {
            assertEquals("/tmp/a.txt", dlg.wPath.getText());
            dlg.wPath.setText("/tmp/b.txt");
            press(dlg, SWT.OK);
        });
        assertEquals("/tmp/b.txt", dlg.open());

        // A cancelled dialog gives null even after text was typed into its field, so callers can
        // treat null as "no choice".
        PathDialog cancelled = new PathDialog(mainShell, PathDialog.Type.SELECT_FOLDER, "Folder", null);
        later(() -> {
            cancelled.wPath.setText("/tmp");
            press(cancelled, SWT.CANCEL);
        });
        assertNull(cancelled.open());
    }

    @Test
    void globalAnalysisDropsTheFiltersInDemoBuilds() {
        DexGlobalAnalysisDialog dlg = new DexGlobalAnalysisDialog(mainShell);
        dlg.setInclusions("Lcom/a/");
        dlg.setExclusions("Lcom/a/b/");
        dlg.setMethodTimeoutSec(10);
        later(() -> {
            // The inclusion and exclusion filters set before open are not shown, and both getters
            // give back "" afterwards, as the test name says for demo builds.
            assertEquals("", dlg.wFilterIncl.getText());
            assertEquals("", dlg.wFilterExcl.getText());
            assertEquals("10", dlg.wMethodTimeout.getText());
            // The total timeout was never set, so its field starts empty; the 300 typed here is
            // what getTotalTimeoutSec returns.
            assertEquals("", dlg.wTotalTimeout.getText());
            dlg.wTotalTimeout.setText("300");
            press(dlg, SWT.OK);
        });
        assertTrue(dlg.open());
        assertEquals(10, dlg.getMethodTimeoutSec());
        assertEquals(300, dlg.getTotalTimeoutSec());
        assertEquals("", dlg.getInclusions());
        assertEquals("", dlg.getExclusions());
    }

    @Test
    void moveToGivesTheConfirmedDestinationAndRecordsIt() {
        TextHistory history = new TextHistory();
        MoveToDialog dlg = new MoveToDialog(mainShell, history);
        dlg.setInitialValue("Lcom/a/Util;");
        later(() -> {
            // The first Text is the read-only source showing the initial value, and the second
            // takes the destination.
            List<Text> boxes = findAll(dlg.getShell(), Text.class);
            assertEquals("Lcom/a/Util;", boxes.get(0).getText());
            assertFalse(boxes.get(0).getEditable());
            boxes.get(1).setText("Lcom/b/");
            press(dlg, SWT.OK);
        });
        assertEquals("Lcom/b/", dlg.open());
        // Confirming adds the destination to the TextHistory passed in, so later dialogs can offer
        // it.
        assertEquals(List.of("Lcom/b/"), history.getAll());
    }

    @Test
    void genericUnpackingOptionsAreReadOnStart() {
        DexGenericUnpackingDialog dlg = new DexGenericUnpackingDialog(mainShell);
        dlg.setTotalTimeoutSec(120);
        // The negative value leaves the field at 120, as the check in the queued block shows, so a
        // value below zero does not replace the earlier one.
        dlg.setTotalTimeoutSec(-1);
        dlg.setUseUnpackedDex(true);
        later(() -> {
            assertEquals("120", dlg.wTotalTimeout.getText());
            assertTrue(dlg.wUseUnpackedDex.getSelection());
            assertFalse(dlg.wMonitorEvents.getSelection());
            dlg.wTotalTimeout.setText("300");
            dlg.wUseUnpackedDex.setSelection(false);
            dlg.wMonitorEvents.setSelection(true);
            press(dlg, SWT.OK);
        });
        assertTrue(dlg.open());
        assertEquals(300, dlg.getTotalTimeoutSec());
        assertFalse(dlg.getUseUnpackedDex());
        // Never set or touched, it reads back false after OK.
        assertFalse(dlg.getUseUnpackedLibs());
        assertTrue(dlg.getMonitorEvents());
    }
}
