/*
 * Tests the script editor on a file. One test opens a Python script and checks its text and
 * keyword colour, then edits, undoes and redoes, saves, runs it twice and closes. The other makes
 * saving fail; closing with edits then asks to save and reports the failure, the dialog stays open
 * with its text, and it closes once saving is declined. The script adds one line per run to an
 * output file, so that file shows how many runs took place.
 */
package com.callerio.jeb.rcpclient.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.output.ItemClassIdentifiers;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.DialogDriver;
import com.callerio.jeb.rcpclient.RcpClientContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

/**
 * The script editor on a script file: edited, saved and run.
 */
class ScriptEditorDialogTest extends ClientTestBase {

    @Test
    void scriptIsEditedSavedAndRun() throws Exception {
        File dir = Files.createTempDirectory("scripts").toFile();
        File out = new File(dir, "out.txt");
        File file = new File(dir, "Counter.py");
        // Each run appends the main project's name and a newline to out.
        String code = "from com.callerio.jeb.client.api import IScript\n" //
                + "class Counter(IScript):\n" //
                + "  def run(self, ctx):\n" //
                + "    f = open(r'" + out + "', 'a')\n" //
                + "    f.write(ctx.getMainProject().getName() + '\\n')\n" //
                + "    f.close()\n";
        Files.writeString(file.toPath(), code);
        RcpClientContext context = RcpClientContext.getInstance();
        ScriptEditorDialog dlg = new ScriptEditorDialog(mainShell, file, context);
        String title = file.getPath() + " - Script Editor";
        later(() -> {
            StyledText w = find(dlg.getShell(), StyledText.class);
            assertEquals(code, w.getText());
            int keyword = context.getStyleManager().getStyle(ItemClassIdentifiers.KEYWORD).getForegroundColor();
            // The style colour is a packed 0xRRGGBB int split into its three bytes, e.g. 0x7F0055
            // gives 127, 0 and 85; offset 0 is the keyword "from".
            assertEquals(new RGB(keyword >> 16, keyword >> 8 & 0xFF, keyword & 0xFF),
                    w.getStyleRangeAtOffset(0).foreground.getRGB());
            w.setCaretOffset(w.getCharCount());
            StyledTextEditorTest.type(w, "#");
            // An unsaved edit puts "* " before the title.
            assertEquals("* " + title, dlg.getShell().getText());
            StyledTextEditorTest.ctrl(w, 'z');
            assertEquals(code, w.getText());
            // Redo brings back the "#", so the save writes it.
            StyledTextEditorTest.ctrl(w, 'y');
            press(dlg, SWT.SAVE);
            assertEquals(title, dlg.getShell().getText());
            press(dlg, 805306368);
            // With the press above, this gives the two runs that leave two Project lines in out.
            StyledTextEditorTest.ctrl(w, '\r');
            press(dlg, SWT.OK);
        });
        dlg.open();
        // The saved file holds the redone "#".
        assertEquals(code + "#", Files.readString(file.toPath()));
        assertEquals("Project\nProject\n", Files.readString(out.toPath()));
    }

    @Test
    void failedSaveOnCloseKeepsTheEdits() throws Exception {
        // a file in a "folder" that is a file: it cannot be written
        File file = new File(File.createTempFile("notafolder", null), "Lost.py");
        ScriptEditorDialog dlg = new ScriptEditorDialog(mainShell, file, RcpClientContext.getInstance());
        // The file does not exist, so the text is given here.
        dlg.setContents("x = 1\n");
        List<String> seen = new ArrayList<>();
        later(() -> {
            StyledText w = find(dlg.getShell(), StyledText.class);
            StyledTextEditorTest.type(w, "y");
            // Queued before OK in the order the boxes appear: the save prompt, answered Yes, then
            // the failed write.
            DialogDriver.shell(display, "Content modified", null, "Yes", seen);
            DialogDriver.shell(display, "Error", null, "OK", seen);
            press(dlg, SWT.OK);
            // After the failed save the dialog stays open and keeps the edit.
            assertFalse(dlg.getShell().isDisposed());
            assertEquals("yx = 1\n", w.getText());
            // Answering No closes without saving.
            DialogDriver.shell(display, "Content modified", null, "No", seen);
            press(dlg, SWT.OK);
        });
        dlg.open();
        assertTrue(dlg.getShell().isDisposed());
        assertEquals(List.of("Save the updates before exiting the editor?", "Writing failed!",
                "Save the updates before exiting the editor?"), seen);
    }
}
