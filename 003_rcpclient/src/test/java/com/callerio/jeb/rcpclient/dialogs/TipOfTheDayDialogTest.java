/*
 * Checks that the tip dialog counts the tip pages it finds, shows the next page when asked for a
 * missing number, and wraps around at both ends with the arrow buttons. It also checks that, once
 * closed, the dialog reports the last index and the cleared start-up choice. Before the dialog is
 * built, a fifth page, 7.html, is written next to the shipped ones and the do-not-show preference
 * is set. The scripted clicks are queued with later and run while open blocks.
 */
package com.callerio.jeb.rcpclient.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The tips are the numbered HTML pages of the manual's tips folder, in the client's installation
 * folder, where the build puts those that ship.
 */
class TipOfTheDayDialogTest extends ClientTestBase {
    /**
     * One shared context for all tests, so preference changes outlive a test unless reset undoes
     * them.
     */
    private final RcpClientContext ctx = RcpClientContext.getInstance();
    private final File tips = new File(ctx.getBaseDirectory(), "doc/manual/tips_collection");
    /**
     * The preference key behind the start-up check box; setting it true before construction makes
     * the box start selected, as asserted below.
     */
    private final String doNotShowKey = ".ui.dialog." + TipOfTheDayDialog.class.getName() + ".DoNotShow";

    @AfterEach
    void reset() {
        // delete just returns false when no page was written, so reset also runs after a test that
        // wrote none.
        new File(tips, "7.html").delete();
        ctx.getPropertyManager().setBoolean(doNotShowKey, false);
    }

    private static void waitForPage(TipOfTheDayDialog dlg, Browser browser, String page) {
        // The slash in the suffix keeps "7.html" from matching a page such as 17.html.
        waitFor(() -> dlg.isSuccessful() && browser.getUrl().endsWith("/tips_collection/" + page));
    }

    @Test
    void browsesTheShippedPagesAround() throws Exception {
        // the shipped tips 1 to 4, and one more after a gap
        Files.writeString(new File(tips, "7.html").toPath(), "<html><body>tip 7</body></html>");
        ctx.getPropertyManager().setBoolean(doNotShowKey, true);

        TipOfTheDayDialog dlg = new TipOfTheDayDialog(mainShell, ctx);
        // Five pages, 1 to 4 plus 7, so the count is of pages found, not the highest number.
        assertEquals(5, dlg.getCountOfTips());
        // Index 5 names no page, since the numbers jump from 4 to 7.
        dlg.setTipIndex(5);
        later(() -> {
            Browser browser = find(dlg.getShell(), Browser.class);
            // no page 5: the next one is shown
            waitForPage(dlg, browser, "7.html");
            assertEquals(null, button(dlg.getShell(), "Random"));
            // From 7, the last page, forward wraps to 1; back from 1 wraps to 7, and back again
            // goes to 4, skipping the gap.
            press(dlg.getShell(), ">>>");
            waitForPage(dlg, browser, "1.html");
            press(dlg.getShell(), "<<<");
            waitForPage(dlg, browser, "7.html");
            press(dlg.getShell(), "<<<");
            waitForPage(dlg, browser, "4.html");

            Button doNotShow = button(dlg.getShell(), "Do not display tips at start-up");
            assertTrue(doNotShow.getEnabled());
            assertTrue(doNotShow.getSelection());
            // Pressing the selected box clears it, which getDoNotShow reports after open returns.
            press(dlg.getShell(), "Do not display tips at start-up");
            press(dlg.getShell(), " Close ");
        });
        dlg.open();
        // The index of the page last shown, 4.html.
        assertEquals(4, dlg.getTipIndex());
        assertFalse(dlg.getDoNotShow());
    }
}
