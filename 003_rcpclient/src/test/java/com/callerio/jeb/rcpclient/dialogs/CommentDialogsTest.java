/*
 * Exercises the comment editing dialog and the comment listing dialog on a unit opened from a
 * one-class jar. Each dialog's answer is queued with later before open, so the queued code fills
 * boxes, checks tables and presses buttons while open runs the dialog. The unit keeps a comment
 * only because the test stores what the first dialog returned. The second opening then shows that
 * stored comment, and both listings are compared with it: project-wide, and for the unit alone.
 */
package com.callerio.jeb.rcpclient.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.core.units.UnitUtil;
import com.callerio.jeb.core.units.impl.Comment;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.DialogDriver;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * A comment set with the comment dialog on a code unit, kept by the unit, then listed.
 */
class CommentDialogsTest extends ClientTestBase {
    /**
     * Used both as the key of the comment and as the address the navigation check at the end
     * expects.
     */
    static final String ADDR = "Lbank/Account;->deposit(I)V";

    /**
     * Opens the dialog on the unit's comment, sets the texts of its two editable boxes (inline, then
     * header) and confirms.
     */
    private static CommentExDialog comment(IInteractiveUnit unit, String inline, String pre) {
        CommentExDialog dlg = new CommentExDialog(mainShell, ADDR);
        // The unit's current comment, absent on the first call, seeds the boxes, so changes are
        // measured against it.
        dlg.setComment(unit.getCommentManager().getComment(ADDR));
        later(() -> {
            // Relies on the inline box coming before the header box in the order findAll returns.
            List<Text> boxes = findAll(dlg.getShell(), Text.class);
            boxes.get(0).setText(inline);
            boxes.get(1).setText(pre);
            press(dlg, SWT.OK);
        });
        // open returns the inline text after OK, which also shows that the queued press took
        // effect.
        assertEquals(inline, dlg.open());
        return dlg;
    }

    @Test
    void commentIsKeptByTheUnitAndListed() throws Exception {
        IInteractiveUnit unit = (IInteractiveUnit)open(jar("bank", new String[][] {
                {"Account", "public class Account { int balance; public void deposit(int n) { balance += n; } }"}}));

        // No comment exists yet, so both texts count as changed.
        CommentExDialog first = comment(unit, "adds to the balance", "Deposits");
        assertTrue(first.hasInlineCommentChanged());
        assertTrue(first.hasPreCommentChanged());
        assertEquals("Deposits", first.getPre());
        // the caller keeps what the dialog gives back in the unit
        unit.getCommentManager().setComment(ADDR, new Comment(first.getInline(), first.getPre()));

        // opened again on the kept comment, the boxes show it: unchanged texts are no change
        CommentExDialog again = comment(unit, "adds to the balance", "Deposits");
        assertFalse(again.hasInlineCommentChanged());
        assertFalse(again.hasPreCommentChanged());

        String path = UnitUtil.buildFullyQualifiedUnitPath(unit);
        // One row per part of the comment, inline text first, each row being unit path, address
        // and text joined by '|'.
        List<String> expected = List.of(path + "|" + ADDR + "|adds to the balance",
                path + "|" + ADDR + "|Deposits");

        RcpClientContext context = RcpClientContext.getInstance();
        // A null unit gives the project-wide listing.
        ShowCommentsDialog project = new ShowCommentsDialog(mainShell, null, context);
        later(() -> {
            assertEquals("Project Comments", project.getShell().getText());
            // the project's other units may have comments of other tests
            assertEquals(expected, DialogDriver.rows(find(project.getShell(), Table.class)).stream()
                    .filter(r -> r.startsWith(path + "|")).toList());
            press(project, SWT.CANCEL);
        });
        project.open();

        ShowCommentsDialog dlg = new ShowCommentsDialog(mainShell, unit, context);
        later(() -> {
            Table table = find(dlg.getShell(), Table.class);
            assertEquals(expected, DialogDriver.rows(table));
            // a double-click goes to the comment's address in a view of the unit
            table.setSelection(0);
            // SWT sends DefaultSelection for a double-click on a table row; row 0 here is the
            // inline comment.
            table.notifyListeners(SWT.DefaultSelection, new Event());
            press(dlg, SWT.CANCEL);
        });
        dlg.open();
        // The last part manager listed for the unit is the view that the navigation opened or
        // activated.
        List<UnitPartManager> shown = context.getPartManager().getPartManagersForUnit(unit);
        assertEquals(ADDR,
                shown.get(shown.size() - 1).getActiveFragment().getActiveAddress(AddressConversionPrecision.FINE));
    }
}
