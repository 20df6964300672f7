/*
 * Builds the routine signature editor view in its own shell for the routine 'twice' and drives it.
 * Parameters are typed into the first StyledText, a return type is chosen in the type chooser, a
 * convention is chosen in the manager dialog, and NoReturn is toggled. applySig writes a prototype
 * to the routine only when the parse succeeds, and a new view on the same routine then shows it
 * back in normalized form. A third test checks that applying keeps a convention the routine
 * already had.
 */
package com.callerio.jeb.rcpclient.parts.units.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;
import com.callerio.jeb.core.units.code.asm.type.ITypeManager;
import com.callerio.jeb.core.units.code.asm.type.PrototypeAttribute;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.dialogs.nativecode.CallingConventionManagerDialog;
import com.callerio.jeb.rcpclient.dialogs.nativecode.NativeTestBase;
import com.callerio.jeb.rcpclient.dialogs.nativecode.NativeTypeChooserDialog;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * A routine's prototype, shown and edited: parameters typed, return type chosen, convention chosen
 * in the manager dialog, then applied to the routine.
 */
class RoutineSignatureEditorViewTest extends NativeTestBase {
    private static RoutineSignatureEditorView view(INativeCodeUnit<?> unit, INativeMethodItem routine) {
        // Each call makes its own child shell of mainShell with a FillLayout, so the view fills
        // it.
        Shell shell = new Shell(mainShell);
        shell.setLayout(new FillLayout());
        return new RoutineSignatureEditorView(shell, SWT.NONE, unit, routine);
    }

    /** Current signature, convention, parameters, returns, parsing result. */
    private static List<String> shown(RoutineSignatureEditorView view) {
        List<Text> texts = findAll(view, Text.class);
        List<StyledText> boxes = findAll(view, StyledText.class);
        // The widget order is fixed: Texts 0, 1 and 2 are the name, the convention and the parse
        // result, and StyledTexts 0 and 1 are the parameters and the return type.
        return List.of(texts.get(0).getText(), texts.get(1).getText(), boxes.get(0).getText(), boxes.get(1).getText(),
                texts.get(2).getText());
    }

    @Test
    void typedAndChosenSignatureIsSetOnTheRoutineAndShownAgain() throws Exception {
        INativeCodeUnit<?> unit = program();
        INativeMethodItem twice = unit.getRoutineByName("twice");
        RoutineSignatureEditorView view = view(unit, twice);
        // With no prototype set, only the routine name is shown.
        assertEquals(List.of("twice", "", "", "", ""), shown(view));

        findAll(view, StyledText.class).get(0).setText("int x\nchar *name\nlong");
        // This is queued before the press that opens the type chooser, so the choice is made once
        // the chooser is shown.
        later(() -> choose(NativeTypeChooserDialog.class, "unsigned int"));
        press(view, "Select or import a return Type...");
        later(() -> {
            CallingConventionManagerDialog dlg = JebDialog.getInstance(CallingConventionManagerDialog.class);
            Combo combo = find(dlg.getShell(), Combo.class);
            assertEquals("__sysv", combo.getText());
            // __ms64 is picked by its index, then a Selection event is sent because select() fires
            // none.
            combo.select(List.of(combo.getItems()).indexOf("__ms64"));
            combo.notifyListeners(SWT.Selection, new Event());
            press(dlg.getShell(), "OK");
        });
        press(view, "Select or Create...");
        press(view, PrototypeAttribute.NoReturn.toString());
        // The return type shows with a trailing space and the parse result reads OK, yet the
        // routine has no prototype until applySig.
        assertEquals(List.of("twice", "__ms64", "int x\nchar *name\nlong", "unsigned int ", "OK"), shown(view));
        assertNull(twice.getPrototype());

        assertTrue(view.applySig());
        assertEquals("unsigned int __ms64 __attribute__((noreturn)) (int, char*, long)",
                twice.getPrototype().getSignature());
        // The unnamed third parameter gets the default name param2, taken from its index 2.
        assertEquals(List.of("x", "name", "param2"), List.of(twice.getParameterName(0), twice.getParameterName(1),
                twice.getParameterName(2)));

        // A fresh view writes the prototype back normalized: 'char* name', the added param2, and a
        // newline after each entry.
        assertEquals(List.of("twice", "__ms64", "int x\nchar* name\nlong param2\n", "unsigned int\n", "OK"),
                shown(view(unit, twice)));
    }

    @Test
    void unknownTypeIsReportedAndNothingApplied() throws Exception {
        INativeCodeUnit<?> unit = program();
        INativeMethodItem twice = unit.getRoutineByName("twice");
        RoutineSignatureEditorView view = view(unit, twice);
        findAll(view, StyledText.class).get(0).setText("int x\nsize_t n");
        // size_t is not a type known to the unit, so the parse result shows the error and applySig
        // refuses.
        assertEquals("Verifying: Parsing error: Unknown type: 'size_t'", shown(view).get(4));
        assertFalse(view.applySig());
        assertNull(twice.getPrototype());
    }

    @Test
    void applyingKeepsTheConventionShown() throws Exception {
        INativeCodeUnit<?> unit = program();
        INativeMethodItem twice = unit.getRoutineByName("twice");
        ITypeManager types = unit.getTypeManager();
        // The routine starts as int __ms64 (int) before the view is opened, so the view picks up
        // that convention.
        twice.setPrototype(types.createPrototypeEx(types.getCallingConventionManager().getConvention("__ms64"),
                List.of(types.getType("int")), List.of(types.getType("int")), List.of()));
        RoutineSignatureEditorView view = view(unit, twice);
        findAll(view, StyledText.class).get(0).setText("long y");
        assertTrue(view.applySig());
        // Only the parameters were edited, so the return type int and __ms64 stay as they were.
        assertEquals("int __ms64 (long)", twice.getPrototype().getSignature());
    }
}
