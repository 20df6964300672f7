/*
 * Drives a history-backed text field with synthetic keys: Ctrl+Space opens the proposal popup, the
 * arrow keys move the selection, Enter accepts an entry and Delete removes the selected entry from
 * the shared TextHistory. The setup records three entries before each test, so every test starts
 * from the same history order.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.util.TextHistory;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A destination field with its history, as the move dialog makes it: Ctrl+Space proposes the
 * entries that match the text, the newest first, after the text itself.
 */
class ContentAssistedTextTest extends ClientTestBase {
    private Shell shell;
    private TextHistory history;
    private ContentAssistedText field;

    @BeforeEach
    void create() {
        shell = new Shell(mainShell);
        shell.setLayout(new FillLayout());
        // Recording order sets the age, so "Lcom/c/" is the newest; for the text "com" the
        // proposals are the text itself, then "Lcom/c/", then "Lcom/a/".
        history = new TextHistory();
        history.record("Lcom/a/");
        history.record("Lorg/b/");
        history.record("Lcom/c/");
        field = new ContentAssistedText(shell, SWT.BORDER, "Destination:", history, true);
        shell.open();
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    @Test
    void aProposalFromTheHistoryIsAcceptedAndRecorded() {
        field.setText("com");
        // Because the typed text comes first in the list, one arrow down selects the newest match
        // "Lcom/c/", and Enter copies it into the field and closes the popup.
        key(field.getWidget(), ' ', SWT.CTRL, ' ');
        assertTrue(field.isProposalPopupOpen());
        key(field.getWidget(), SWT.ARROW_DOWN, 0, (char)0);
        key(field.getWidget(), SWT.CR, 0, '\r');
        assertFalse(field.isProposalPopupOpen());
        assertEquals("Lcom/c/", field.getText());

        field.setText("Lnet/d/");
        // confirm records the field's text, and it is appended after the three entries as the
        // newest.
        field.confirm();
        assertEquals(List.of("Lcom/a/", "Lorg/b/", "Lcom/c/", "Lnet/d/"), history.getAll());
    }

    @Test
    void deleteRemovesTheSelectedEntryFromTheHistory() {
        field.setText("com");
        key(field.getWidget(), ' ', SWT.CTRL, ' ');
        // Two arrow downs pass "Lcom/c/" and land on the older match "Lcom/a/", so Delete drops
        // that entry and leaves the other two in their order.
        key(field.getWidget(), SWT.ARROW_DOWN, 0, (char)0);
        key(field.getWidget(), SWT.ARROW_DOWN, 0, (char)0);
        key(field.getWidget(), SWT.DEL, 0, (char)0x7F);
        assertEquals(List.of("Lorg/b/", "Lcom/c/"), history.getAll());
    }
}
