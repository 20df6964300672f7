package com.callerio.jeb.rcpclient.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.callerio.jeb.core.output.ItemClassIdentifiers;
import com.callerio.jeb.core.output.text.StyleInfo;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.iviewers.StyleManager;

import java.util.ArrayList;
import java.util.List;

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

    private static void type(StyledText w, String s) {
        for(char c : s.toCharArray()) {
            Event e = new Event();
            e.character = c;
            w.notifyListeners(SWT.KeyDown, e);
        }
    }

    private static void ctrl(StyledText w, char c) {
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

        type(w, "\tif x:\r");
        assertEquals("    if x:\n    ", w.getText());
        ctrl(w, 'z');
        assertEquals("    if x:", w.getText());
        ctrl(w, 'z');
        assertEquals("    if x", w.getText());
        ctrl(w, 'y');
        ctrl(w, 'y');
        assertEquals("    if x:\n    ", w.getText());
        ctrl(w, '\r');
        ctrl(w, 's');
        assertEquals("    if x:\n    ", w.getText());
        assertEquals(List.of("dirty=true", "run", "save"), events);
    }

    @Test
    void pythonTokensAreColoredByTheirStyles() {
        StyledText w = createText();
        StyleManager styles = new StyleManager() {
            @Override
            public StyleInfo getStyle(ItemClassIdentifiers cid) {
                return cid == ItemClassIdentifiers.KEYWORD ? new StyleInfo(0x0000FF, null) : super.getStyle(cid);
            }
        };
        new StyledTextEditor("py", styles).build(w);
        type(w, "def f(): pass");
        assertEquals(new RGB(0, 0, 0xFF), w.getStyleRangeAtOffset(0).foreground.getRGB());
        assertEquals(new RGB(0, 0, 0xFF), w.getStyleRangeAtOffset(9).foreground.getRGB());
        // an identifier has no style, and there is no default one
        assertNull(w.getStyleRangeAtOffset(4));
    }
}
