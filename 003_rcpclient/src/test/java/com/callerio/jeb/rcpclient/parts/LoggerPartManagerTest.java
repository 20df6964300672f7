/*
 * Tests the logger part, which shows the program's log in a styled text with a level selector.
 * Messages are written through a global logger; the tests then read the widget's text, or count
 * pixels of a color where a line is drawn, to check the colors by level. Changing the level combo
 * must both filter the records and persist the setting, and the test restores INFO so later tests
 * log as before. The edit menu commands, the find dialog and the context menu's Clear all act on
 * the same text.
 */
package com.callerio.jeb.rcpclient.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.FindTextDialog;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

class LoggerPartManagerTest extends ClientTestBase {
    /**
     * Messages logged here reach the logger part, which is how the tests put known lines into it.
     */
    private static final ILogger log = GlobalLog.getLogger(LoggerPartManagerTest.class);

    private static IMPart part() {
        return RcpClientContext.getInstance().getPartManager().getPartById("logger");
    }

    private static Composite container() {
        // The part's item control is the logger's container, and the styled text and the level
        // combo are found inside it.
        return (Composite)((PartManager.MPart)part()).item.getControl();
    }

    private static StyledText text() {
        return find(container(), StyledText.class);
    }

    @Test
    void programLogShowsColoredByLevelAndRecordsAtTheChosenLevel() {
        RcpClientContext.getInstance().getPartManager().focus(part());
        // The menu command logs a line that contains Tracked SWT images, so the view shows a
        // command's output.
        select("Internal", "Verify Tracked SWT Images");
        StyledText w = text();
        assertTrue(w.getText().contains("] Tracked SWT images: "), w.getText());

        log.warn("disk almost full");
        log.info("plain line");
        // The warning line is drawn in the expected color, which never appears on the info line.
        // The first check waits because the line is drawn after the log call returns.
        waitFor(() -> countPixels(w, "[W] disk almost full", new RGB(0xC0, 0x70, 0)) > 0);
        assertEquals(0, countPixels(w, "[I] plain line", new RGB(0xC0, 0x70, 0)));

        Combo level = find(container(), Combo.class);
        level.select(GlobalLog.LEVEL_NAMES.indexOf("WARN"));
        // select does not fire the combo's listeners, so the Selection event is sent by hand to
        // apply the level.
        level.notifyListeners(SWT.Selection, new Event());
        try {
            assertEquals(GlobalLog.LEVEL_WARN,
                    settingsAfterRestart().getInteger(".LogLevel"));
            log.info("below the level");
            log.error("above the level");
            assertFalse(w.getText().contains("below the level"));
            assertTrue(w.getText().contains("[E] above the level"));
            level.select(GlobalLog.LEVEL_NAMES.indexOf("DEBUG"));
            level.notifyListeners(SWT.Selection, new Event());
            log.debug("a detail");
            assertTrue(w.getText().contains("[D] a detail"));
        }
        finally {
            // Restores INFO even if an assertion failed, so the level set here does not filter the
            // logs of later tests.
            level.select(GlobalLog.LEVEL_NAMES.indexOf("INFO"));
            level.notifyListeners(SWT.Selection, new Event());
        }
    }

    @Test
    void editCommandsAndContextMenuActOnTheLog() {
        RcpClientContext.getInstance().getPartManager().focus(part());
        StyledText w = text();
        log.info("needle one");
        log.info("needle two");

        select("Edit", "Select All");
        // Select All selects every character of the log.
        assertEquals(w.getCharCount(), w.getSelectionCount());
        select("Edit", "Copy");
        Clipboard clipboard = new Clipboard(display);
        assertEquals(w.getText(), clipboard.getContents(TextTransfer.getInstance()));
        clipboard.dispose();

        // Moves the caret to the top, so the find starts from the beginning of the text.
        w.setSelection(0);
        // Queued before Find... opens the dialog, because opening it blocks until its shell is
        // closed. A missing word reports Not found, and the uppercase NEEDLE still matches the
        // first needle line.
        later(() -> {
            FindTextDialog dlg = JebDialog.getInstance(FindTextDialog.class);
            Combo what = find(dlg.getShell(), Combo.class);
            what.setText("no such thing");
            dlg.getButtonByStyle(SWT.OK).notifyListeners(SWT.Selection, new Event());
            assertTrue(findAll(dlg.getShell(), Label.class).stream().anyMatch(l -> l.getText().contains("Not found")));
            what.setText("NEEDLE");
            dlg.getButtonByStyle(SWT.OK).notifyListeners(SWT.Selection, new Event());
            assertEquals(w.getText().indexOf("needle one"), w.getSelection().x);
            dlg.getShell().close();
        });
        select("Edit", "Find...");
        // Find Next repeats the last search from the current selection, so it moves on to the
        // second line and selects just the matched word.
        select("Edit", "Find Next");
        assertEquals(w.getText().indexOf("needle two"), w.getSelection().x);
        assertEquals("needle", w.getSelectionText());

        Menu menu = w.getMenu();
        // The Show event lets the menu build its items before Clear is looked up.
        menu.notifyListeners(SWT.Show, new Event());
        for(MenuItem item : menu.getItems()) {
            if(item.getText().equals("Clear")) {
                item.notifyListeners(SWT.Selection, new Event());
            }
        }
        assertEquals("", w.getText());
    }

    /**
     * @return the count of the pixels of that color (give or take a little) where the text shows
     */
    private static int countPixels(StyledText w, String text, RGB color) {
        // Runs pending events first so that lines just logged are painted before their pixels are
        // counted.
        while(display.readAndDispatch()) {
        }
        // The last occurrence is used, so an older identical line higher in the log is not
        // counted.
        int offset = w.getText().lastIndexOf(text);
        // The end offset passed to getTextBounds is that of the last character, hence the minus
        // one.
        return countPixels(w, w.getTextBounds(offset, offset + text.length() - 1), color);
    }
}
