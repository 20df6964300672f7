package com.callerio.jeb.rcpclient.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.util.io.IO;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The tips are the numbered HTML pages of the manual's tips folder, in the client's installation
 * folder.
 */
class TipOfTheDayDialogTest extends ClientTestBase {
    private final RcpClientContext ctx = RcpClientContext.getInstance();
    private final File tips = new File(ctx.getBaseDirectory(), "doc/manual/tips_collection");
    private final String doNotShowKey = ".ui.dialog." + TipOfTheDayDialog.class.getName() + ".DoNotShow";

    @AfterEach
    void removeTips() {
        IO.deleteDirectory(new File(ctx.getBaseDirectory(), "doc"));
        ctx.getPropertyManager().setBoolean(doNotShowKey, false);
    }

    private static Button button(JebDialog dlg, String text) {
        for(Button b : findAll(dlg.getShell(), Button.class)) {
            if(b.getText().equals(text)) {
                return b;
            }
        }
        return null;
    }

    private static void press(Button b) {
        b.notifyListeners(SWT.Selection, new Event());
    }

    private static void waitForPage(TipOfTheDayDialog dlg, Browser browser, String page) {
        waitFor(() -> dlg.isSuccessful() && browser.getUrl().endsWith("/tips_collection/" + page));
    }

    @Test
    void browsesTheNumberedPagesAround() throws Exception {
        assertTrue(tips.mkdirs());
        for(int i : new int[] {1, 2, 5}) {
            Files.writeString(new File(tips, i + ".html").toPath(), "<html><body>tip " + i + "</body></html>");
        }
        Files.writeString(new File(tips, "index.html").toPath(), "<html></html>");
        ctx.getPropertyManager().setBoolean(doNotShowKey, true);

        TipOfTheDayDialog dlg = new TipOfTheDayDialog(mainShell, ctx);
        assertEquals(3, dlg.getCountOfTips());
        dlg.setTipIndex(3);
        later(() -> {
            Browser browser = find(dlg.getShell(), Browser.class);
            // no page 3: the next one is shown
            waitForPage(dlg, browser, "5.html");
            assertEquals(null, button(dlg, "Random"));
            press(button(dlg, ">>>"));
            waitForPage(dlg, browser, "1.html");
            press(button(dlg, "<<<"));
            waitForPage(dlg, browser, "5.html");
            press(button(dlg, "<<<"));
            waitForPage(dlg, browser, "2.html");

            Button doNotShow = button(dlg, "Do not display tips at start-up");
            assertTrue(doNotShow.getEnabled());
            assertTrue(doNotShow.getSelection());
            doNotShow.setSelection(false);
            press(doNotShow);
            press(button(dlg, " Close "));
        });
        dlg.open();
        assertEquals(2, dlg.getTipIndex());
        assertFalse(dlg.getDoNotShow());
    }

    @Test
    void noTipsWithoutTheFolder() {
        assertFalse(tips.exists());
        assertFalse(new TipOfTheDayDialog(mainShell, ctx).hasTips());
    }
}
