/*
 * Checks the script editor attached to a bare StyledText by feeding it synthetic KeyDown events,
 * so tab expansion, auto-indent, undo and redo, the run and save shortcuts, the dirty callback and
 * token colouring all pass through the editor's key handling rather than through setText. Each
 * test builds its own child shell with createText, and close disposes it after every test, so no
 * widget state carries from one test to the next.
 */
package com.callerio.jeb.rcpclient.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The script editor's text: a StyledText built by the editor, typed into on the keyboard.
 */
class StyledTextEditorTest extends ClientTestBase {
    /**
     * Set by createText and disposed by close, so every test must call createText before the
     * AfterEach runs.
     */
    private Shell shell;

    private StyledText createText() {
        shell = new Shell(mainShell);
        shell.setLayout(new FillLayout());
        StyledText w = new StyledText(shell, SWT.MULTI);
        shell.open();
        return w;
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    /**
     * Sends one KeyDown per character with only Event.character set and keyCode left at 0, so the
     * editor sees plain typed characters; '\t' and '\r' arrive the same way.
     */
    static void type(StyledText w, String s) {
        for(char c : s.toCharArray()) {
            Event e = new Event();
            e.character = c;
            w.notifyListeners(SWT.KeyDown, e);
        }
    }

    /**
     * Builds a Ctrl or Command shortcut: MOD1 goes in stateMask, the letter goes in keyCode, and
     * character gets the control code letter minus 'a' plus 1, so 'z' gives 26 and 's' gives 19;
     * '\r' is kept as it is so that Ctrl+Enter carries a carriage return.
     */
    static void ctrl(StyledText w, char c) {
        Event e = new Event();
        e.stateMask = SWT.MOD1;
        e.keyCode = c;
        e.character = c == '\r' ? c : (char)(c - 'a' + 1);
        w.notifyListeners(SWT.KeyDown, e);
    }

    @Test
    void typingIsIndentedUndoneAndRedone() {
        StyledText w = createText();
        List<String> events = new ArrayList<>();
        StyledTextEditor editor = new StyledTextEditor("py", RcpClientContext.getInstance().getStyleManager()) {
            @Override
            protected void onRun() {
                events.add("run");
            }

            @Override
            protected void onSave() {
                events.add("save");
            }

            @Override
            protected void onDirtyChanged(boolean dirty) {
                events.add("dirty=" + dirty);
            }
        };
        editor.build(w);
        editor.setTabSpaces(4);

        // The tab becomes four spaces, and the newline copies the line's indent onto the next
        // line, which gives "    if x:\n    ".
        type(w, "\tif x:\r");
        assertEquals("    if x:\n    ", w.getText());
        // The first undo takes back the newline and its indent together, so the auto-indent
        // belongs to the Enter step; the second undo removes only the colon.
        ctrl(w, 'z');
        assertEquals("    if x:", w.getText());
        ctrl(w, 'z');
        assertEquals("    if x", w.getText());
        // Two redos restore both steps in their original order.
        ctrl(w, 'y');
        ctrl(w, 'y');
        assertEquals("    if x:\n    ", w.getText());
        // Ctrl+Enter runs and Ctrl+S saves without changing the text, and the event list shows
        // that dirty was reported only once, as true, at the first edit.
        ctrl(w, '\r');
        ctrl(w, 's');
        assertEquals("    if x:\n    ", w.getText());
        assertEquals(List.of("dirty=true", "run", "save"), events);
    }

    @Test
    void pythonTokensAreColoredByTheClientStyles() {
        StyledText w = createText();
        new StyledTextEditor("py", RcpClientContext.getInstance().getStyleManager()).build(w);
        type(w, "def f(): return 'a' + 12 # end");
        // The offsets pick one token of each kind: 0 is "def", 4 the name f, 17 the a between the
        // quotes, 22 the 1 of 12, and 26 the space after #, which already belongs to the comment.
        RGB keyword = w.getStyleRangeAtOffset(0).foreground.getRGB();
        RGB identifier = w.getStyleRangeAtOffset(4).foreground.getRGB();
        RGB string = w.getStyleRangeAtOffset(17).foreground.getRGB();
        RGB number = w.getStyleRangeAtOffset(22).foreground.getRGB();
        RGB comment = w.getStyleRangeAtOffset(26).foreground.getRGB();
        // "return" at offset 10 must share the keyword colour, and the five sampled colours must
        // all differ.
        assertEquals(keyword, w.getStyleRangeAtOffset(10).foreground.getRGB());
        assertEquals(5, Set.of(keyword, identifier, string, number, comment).size());
    }
}
