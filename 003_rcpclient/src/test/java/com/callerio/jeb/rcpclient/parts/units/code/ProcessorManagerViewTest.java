/*
 * Opens the processor manager dialog for x86-64. From a block queued with later, it checks that
 * the combo lists both processors with X86_64 chosen and that the text shows 64-bit registers. It
 * then selects X86 and checks that the text switches to 32-bit names.
 */
package com.callerio.jeb.rcpclient.parts.units.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.units.codeobject.ProcessorType;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.nativecode.ProcessorManagerDialog;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The processors of the engine's disassemblers (objdump's, on this x86-64 machine) and their
 * registers.
 */
class ProcessorManagerViewTest extends ClientTestBase {
    @Test
    void registersOfTheChosenProcessorAreShown() {
        ProcessorManagerDialog dlg = new ProcessorManagerDialog(mainShell,
                RcpClientContext.getInstance().getEnginesContext(), ProcessorType.X86_64);
        later(() -> {
            Combo combo = find(dlg.getShell(), Combo.class);
            Text text = find(dlg.getShell(), Text.class);
            assertEquals(List.of("X86", "X86_64"), List.of(combo.getItems()));
            assertEquals("X86_64", combo.getText());
            // The spaces around each name make the match whole-word within the register listing.
            assertTrue(text.getText().contains(" rax ") && text.getText().contains(" r15 "), text.getText());

            combo.select(0);
            // In SWT, select() alone sends no Selection event, so one is sent to make the dialog
            // refresh its text.
            combo.notifyListeners(SWT.Selection, new Event());
            assertTrue(text.getText().contains(" eax ") && !text.getText().contains(" rax "), text.getText());
            // Closing the shell lets the blocking open call below return.
            dlg.getShell().close();
        });
        dlg.open();
    }
}
