/*
 * Drives the calling convention manager and editor dialogs with blocks queued through later before
 * open is called, so the blocks act while the dialogs are shown. What the widgets show is recorded
 * into a list that is compared at the end. One test forks the selected convention with 'Copy and
 * Customize...', edits the definition and checks that the new convention is registered and chosen.
 * The other feeds bad definitions to the editor and checks the parse messages, the warning shown
 * on OK and a null result after Cancel.
 */
package com.callerio.jeb.rcpclient.parts.units.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.asm.type.ICallingConvention;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.dialogs.nativecode.CallingConventionEditorDialog;
import com.callerio.jeb.rcpclient.dialogs.nativecode.CallingConventionManagerDialog;
import com.callerio.jeb.rcpclient.dialogs.nativecode.NativeTestBase;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The unit's calling conventions listed, and a new one forked from one of them in the editor.
 */
class CallingConventionViewsTest extends NativeTestBase {
    /** The editor's definition and parsing result. */
    private static List<Text> editor() {
        // The order of the Text widgets matters: index 0 is the definition and index 1 is the
        // parsing result.
        return findAll(JebDialog.getInstance(CallingConventionEditorDialog.class).getShell(), Text.class);
    }

    @Test
    void conventionForkedFromTheSelectedOneIsAddedAndChosen() throws Exception {
        INativeCodeUnit<?> unit = program();
        CallingConventionManagerDialog dlg = new CallingConventionManagerDialog(mainShell, null, unit, null);
        List<String> shown = new ArrayList<>();
        // The block is queued before dlg.open(), which returns the chosen convention once the OK
        // press at the end of the block closes the dialog.
        later(() -> {
            Shell shell = dlg.getShell();
            Combo combo = find(shell, Combo.class);
            shown.add(String.join(",", combo.getItems()) + " " + combo.getText());
            shown.add(find(shell, Text.class).getText().split("\n")[0]);
            // The trailing spaces belong to the button text being matched.
            press(shell, "Internal   ");
            shown.add(find(shell, Text.class).getText().split("\n")[0]);
            // This block is queued before 'Copy and Customize...' is pressed, and acts on the
            // editor dialog that the press opens.
            later(() -> {
                List<Text> texts = editor();
                shown.add(texts.get(1).getText());
                String def = texts.get(0).getText();
                assertTrue(def.startsWith("name: __usercallXxx\nprocessors: [x86_64]\n"), def);
                assertTrue(def.endsWith("notes: \"forked from __sysv\" / System V AMD64 ABI\n"), def);
                // Renaming the convention and dropping rdi from the inputs; the final format check
                // sees the inputs start with rsi.
                texts.get(0).setText(def.replace("__usercallXxx", "__mine").replace("[rdi, rsi,", "[rsi,"));
                shown.add(texts.get(1).getText());
                press(texts.get(0).getShell(), "OK");
            });
            press(shell, "Copy and Customize...");
            // After the editor's OK, the combo shows the new __mine convention.
            shown.add(combo.getText());
            press(shell, "OK");
        });
        ICallingConvention cc = dlg.open();
        // In order, the list holds: the combo items and selection, the summary's first line before
        // and after 'Internal', the editor's parse result before and after the edit, and the
        // chosen name.
        assertEquals(List.of("__sysv,__ms64 __sysv", "Names: __sysv, __sysv64", "names: [__sysv, __sysv64]", "OK", "OK",
                "__mine"), shown);
        // The returned convention is the very object registered under __mine.
        assertSame(cc, unit.getTypeManager().getCallingConventionManager().getConvention("__mine"));
        assertTrue(cc.format(2).contains("\ninputs: [rsi, rdx, rcx, r8, r9, stack@1]\n"), cc.format(2));
    }

    @Test
    void badDefinitionIsReportedAndNotBuilt() throws Exception {
        INativeCodeUnit<?> unit = program();
        CallingConventionEditorDialog dlg = new CallingConventionEditorDialog(mainShell, null, unit, null);
        List<String> shown = new ArrayList<>();
        later(() -> {
            List<Text> texts = editor();
            // z80 sits on the second line of the definition, and the message names that line.
            texts.get(0).setText("name: __mine\nprocessors: [x86_64, z80]\n");
            shown.add(texts.get(1).getText());
            texts.get(0).setText("# no name\ninputs: [rdi]\n");
            shown.add(texts.get(1).getText());
            // OK on an invalid definition raises a Warning box whose text closeBox adds to shown,
            // so the dialog stays open until Cancel.
            closeBox("Warning", shown);
            press(dlg.getShell(), "OK");
            press(dlg.getShell(), "Cancel");
        });
        // Cancel makes open return null, so no convention was built.
        assertNull(dlg.open());
        assertEquals(List.of("Line 2: unknown processor 'z80'", "The calling convention has no name ('name' or 'names')",
                "The definition is not a valid calling convention: see the parsing results."), shown);
    }
}
