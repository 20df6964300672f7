/*
 * Gives the native dialog tests a fresh code unit of a small C program and a helper that picks a
 * row in a chooser dialog. The program is compiled once per JVM into an ELF file. Each call to
 * program opens that file again, so changes a test makes to its unit never reach the next test.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;

import java.io.File;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * The native code unit of a program built for the test, and the dialogs' buttons and choosers.
 */
public abstract class NativeTestBase extends ClientTestBase {
    /** A routine called through a pointer, a variable with a value and one without. */
    protected static final String PROGRAM = "int counter = 7;\nint table[4];\n"
            + "int twice(int x) { return 2 * x; }\n"
            + "__attribute__((noinline)) int apply(int (*f)(int), int x) { return f(x); }\n"
            + "int main(int argc, char **argv) { return apply(twice, argc) + counter + table[argc]; }\n";

    /** The program, built once for all the tests. */
    private static File programFile;

    /** A new unit of the program, for the test to change. */
    protected static INativeCodeUnit<?> program() throws Exception {
        // Built on first use; the static field keeps the file for all later tests.
        if(programFile == null) {
            programFile = elf("prog", PROGRAM);
        }
        return (INativeCodeUnit<?>)open(programFile);
    }

    /** In the open chooser, selects the row whose first cell has the text and presses OK. */
    protected static void choose(Class<? extends JebDialog> chooser, String row) {
        // Looks the chooser up by class, so it must already be open, e.g. from a later step queued
        // before the press that opens it.
        Shell shell = JebDialog.getInstance(chooser).getShell();
        Table table = find(shell, Table.class);
        for(int i = 0; i < table.getItemCount(); i++) {
            // Every matching row is selected in turn, so with duplicates the last one wins; with
            // no match the selection is left as it was and OK is still pressed.
            if(table.getItem(i).getText(0).equals(row)) {
                table.setSelection(i);
            }
        }
        press(shell, "OK");
    }
}
