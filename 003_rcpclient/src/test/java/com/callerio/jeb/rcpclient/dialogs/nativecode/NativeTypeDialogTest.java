/*
 * Tests the type dialog. A type typed into its content-assisted field is checked on each key
 * release and returned by open on OK. A type picked in the chooser fills the field and is
 * returned. An unknown type brings a warning on OK, keeps the dialog open and makes open return
 * null on Cancel.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.rcpclient.extensions.controls.ContentAssistedText;
import com.callerio.jeb.rcpclient.util.TextHistory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * A type typed, or chosen among the unit's types, checked as it is typed and given back on OK.
 */
class NativeTypeDialogTest extends NativeTestBase {
    private static Text type(NativeTypeDialog dlg, String s) {
        Text text = find(dlg.getShell(), ContentAssistedText.class).getWidget();
        text.setText(s);
        // setText sends no key event, so KeyUp is sent by hand to run the check that updates the
        // hint.
        text.notifyListeners(SWT.KeyUp, new Event());
        return text;
    }

    private static String hint(NativeTypeDialog dlg) {
        List<Label> labels = findAll(dlg.getShell(), Label.class);
        // The hint is the last label in the shell.
        return labels.get(labels.size() - 1).getText();
    }

    @Test
    void typedOrChosenTypeIsGivenBack() throws Exception {
        INativeCodeUnit<?> unit = program();
        NativeTypeDialog typed = new NativeTypeDialog(mainShell, 0, "argv", new TextHistory(), unit);
        List<String> hints = new ArrayList<>();
        later(() -> {
            type(typed, "int (*)(int, char *)");
            hints.add(hint(typed));
            press(typed.getShell(), "OK");
        });
        assertEquals("int (*)(int, char *)", typed.open());
        assertEquals(List.of("The input type looks correct, you may apply it."), hints);

        NativeTypeDialog chosen = new NativeTypeDialog(mainShell, 0, null, new TextHistory(), unit.getChildren().get(0));
        // Replaced by the chooser's pick, as the field text checked below shows.
        chosen.setInitialValue("int");
        later(() -> {
            // Queued first, since the chooser opens inside the Select... press.
            later(() -> choose(NativeTypeChooserDialog.class, "unsigned long*"));
            press(chosen.getShell(), "Select...");
            hints.add(find(chosen.getShell(), ContentAssistedText.class).getText());
            press(chosen.getShell(), "OK");
        });
        assertEquals("unsigned long*", chosen.open());
        assertEquals("unsigned long*", hints.get(1));
    }

    @Test
    void unknownTypeIsRefused() throws Exception {
        INativeCodeUnit<?> unit = program();
        NativeTypeDialog dlg = new NativeTypeDialog(mainShell, 0, null, new TextHistory(), unit);
        List<String> shown = new ArrayList<>();
        later(() -> {
            // float128 is no type of this unit, so the hint reports an invalid type.
            type(dlg, "float128*");
            shown.add(hint(dlg));
            // OK on an invalid type opens a Warning box, whose message is recorded second.
            closeBox("Warning", shown);
            press(dlg.getShell(), "OK");
            assertFalse(dlg.getShell().isDisposed());
            press(dlg.getShell(), "Cancel");
        });
        // Cancel gives null.
        assertNull(dlg.open());
        assertEquals(List.of("Invalid type!", "The input type is incorrect!"), shown);
    }
}
