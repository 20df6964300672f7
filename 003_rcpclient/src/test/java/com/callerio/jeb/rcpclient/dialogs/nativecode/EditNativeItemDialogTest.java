/*
 * Tests the dialog that shows and edits a native item's attributes, each test on a fresh unit of
 * the test program. For the indirect call in apply, it first reads the fields shown. It then sets
 * a stack pointer delta, a call-site prototype, a resolved target picked in the routine chooser
 * and candidate targets. After a reanalysis it checks the stored hints, the branch resolution and
 * the new references, and reopens the dialog to see the stored values shown back. For counter it
 * checks the data fields and the address hint; a bad delta shows an error, keeps the dialog open
 * and stores nothing.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.CodeUtil;
import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.asm.analyzer.IBranchResolution;
import com.callerio.jeb.core.units.code.asm.items.INativeDataItem;
import com.callerio.jeb.core.units.code.asm.items.INativeInstructionItem;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;
import com.callerio.jeb.core.units.code.asm.items.InstructionHints;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * An instruction's and a data item's attributes shown and edited, and the code analysed again with
 * the branch targets told.
 */
class EditNativeItemDialogTest extends NativeTestBase {
    /** The address of the first instruction of the routine whose disassembly matches. */
    private static long find(INativeMethodItem routine, String regex) {
        // Routine addresses are hex strings ending in h, e.g. "401120h" parses to 0x401120 once
        // the h is removed.
        long address = Long.parseLong(routine.getAddress().replace("h", ""), 16);
        for(IInstruction insn : routine.getInstructions()) {
            // Each instruction is formatted at its own address, so a direct call shows its
            // target's name, as the "<apply>" pattern relies on.
            if(insn.format(address).matches(regex)) {
                return address;
            }
            // The address advances by each instruction's encoded length, e.g. 2 for the bytes ff
            // d0.
            address += insn.getCode().length;
        }
        throw new AssertionError("no " + regex);
    }

    private static List<String> texts(EditNativeItemDialog dlg) {
        List<String> r = new ArrayList<>();
        // Text fields in widget order, which the tests index by position: 3 the disassembly, 5 the
        // delta, 6 the prototype, 7 the target, 8 the candidates.
        for(Text t : findAll(dlg.getShell(), Text.class)) {
            r.add(t.getText());
        }
        return r;
    }

    @Test
    void instructionHintsAndTargetsAreStoredAndAnalysed() throws Exception {
        INativeCodeUnit<?> unit = program();
        INativeMethodItem twice = unit.getRoutineByName("twice");
        // The call through a register in apply, i.e. the call through f.
        long call = find(unit.getRoutineByName("apply"), "call +\\*%.*");
        String callAt = String.format("%Xh", call);
        // Before any edit twice has no code reference at index 0, as the program only passes it as
        // a pointer, while apply's first one is the call in main.
        assertNull(CodeUtil.findCodeItemReference(unit, twice, 0));
        assertEquals(String.format("%Xh", find(unit.getRoutineByName("main"), "call +[0-9a-f]+ <apply>")),
                CodeUtil.findCodeItemReference(unit, unit.getRoutineByName("apply"), 0));

        EditNativeItemDialog dlg = new EditNativeItemDialog(mainShell, call, unit);
        List<List<String>> shown = new ArrayList<>();
        later(() -> {
            shown.add(texts(dlg));
            List<Text> texts = findAll(dlg.getShell(), Text.class);
            // Typed in decimal; 16 is stored as 16.
            texts.get(5).setText("16");
            texts.get(6).setText("long f(int, char*)");
            // Queued before Select, since the chooser opens inside that press; it picks twice as
            // the resolved target.
            later(() -> choose(NativeRoutineChooserDialog.class, "twice"));
            press(dlg.getShell(), "Select");
            // A routine name and a hex address, comma separated; the reopened dialog shows the hex
            // in upper case.
            texts.get(8).setText("main, 0x" + Long.toHexString(call));
            // The reanalysis makes the call a reference to twice and to main, as checked below.
            press(dlg.getShell(), "Reanalyze code with new targets");
            press(dlg.getShell(), "OK");
        });
        assertTrue(dlg.open());
        String disas = shown.get(0).get(3);
        assertTrue(disas.matches("call +\\*%[re]?ax"), disas);
        // The last four fields start empty, since the call has no hints yet.
        assertEquals(List.of(callAt, "", "ff d0", disas, "64", "", "", "", ""), shown.get(0));

        InstructionHints hints = ((INativeInstructionItem)unit.getNativeItemAt(call)).getHints(false);
        assertEquals(16, hints.getStackPointerDelta());
        // The typed prototype comes back with the calling convention __sysv added.
        assertEquals("long __sysv (int, char*)", hints.getCallsitePrototype().getSignature());
        IBranchResolution r = unit.getCodeModel().getDynamicBranchResolution(call);
        assertEquals("twice", r.getResolvedTarget().toString());
        assertEquals("[main, 0x" + Long.toHexString(call).toUpperCase() + "]", r.getCandidates().toString());
        assertEquals(callAt, CodeUtil.findCodeItemReference(unit, twice, 0));
        assertEquals(callAt, CodeUtil.findCodeItemReference(unit, unit.getRoutineByName("main"), 0));

        // A second dialog on the same address shows the stored values; Cancel makes open return
        // false.
        EditNativeItemDialog again = new EditNativeItemDialog(mainShell, call, unit);
        later(() -> {
            shown.add(texts(again));
            press(again.getShell(), "Cancel");
        });
        assertFalse(again.open());
        assertEquals(List.of(callAt, "", "ff d0", disas, "64", "16", "long __sysv (int, char*)", "twice",
                "main, 0x" + Long.toHexString(call).toUpperCase()), shown.get(1));
    }

    @Test
    void dataItemBytesAndAddressHintAreShownAndStored() throws Exception {
        INativeCodeUnit<?> unit = program();
        String read = unit.getRoutineByName("main").getInstructions().stream().map(i -> i.format(null))
                .filter(s -> s.endsWith("<counter>")).findFirst().get();
        // The disassembly of the read ends in "# <hex> <counter>", and that hex is counter's
        // address.
        long counter = Long.parseLong(read.replaceAll(".*# ([0-9a-f]+) <counter>", "$1"), 16);
        // One byte past the variable starts no item, and the constructor throws.
        assertThrows(RuntimeException.class, () -> new EditNativeItemDialog(mainShell, counter + 1, unit));

        EditNativeItemDialog dlg = new EditNativeItemDialog(mainShell, counter, unit);
        List<String> shown = new ArrayList<>();
        later(() -> {
            shown.addAll(texts(dlg));
            Combo hint = find(dlg.getShell(), Combo.class);
            shown.add(hint.getText());
            // The combo entry at index 2, stored as the value 2.
            hint.select(2);
            press(dlg.getShell(), "OK");
        });
        assertTrue(dlg.open());
        // Address, name, and the four bytes of the value 7 in little-endian order; hint fields
        // empty and the combo on None.
        assertEquals(List.of(String.format("%Xh", counter), "counter", "07 00 00 00", "", "", "None"), shown);
        assertEquals(2, ((INativeDataItem)unit.getNativeItemAt(counter)).getHints(false).getAddressCalculationHint());
    }

    @Test
    void cancelAfterABadStackPointerDeltaIsNoConfirmation() throws Exception {
        INativeCodeUnit<?> unit = program();
        long call = find(unit.getRoutineByName("apply"), "call +\\*%.*");
        EditNativeItemDialog dlg = new EditNativeItemDialog(mainShell, call, unit);
        List<String> errors = new ArrayList<>();
        later(() -> {
            // A trailing h is not accepted here, so OK shows the parse error.
            findAll(dlg.getShell(), Text.class).get(5).setText("-8h");
            closeBox("Error", errors);
            press(dlg.getShell(), "OK");
            assertFalse(dlg.getShell().isDisposed());
            press(dlg.getShell(), "Cancel");
        });
        assertFalse(dlg.open());
        assertEquals(List.of("Cannot parse integer value for SP delta"), errors);
        // Nothing is stored, not even empty hints.
        assertNull(((INativeInstructionItem)unit.getNativeItemAt(call)).getHints(false));
    }
}
