package com.callerio.jeb.rcpclient.dialogs.nativecode;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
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

    protected static INativeCodeUnit<?> program() throws Exception {
        return (INativeCodeUnit<?>)open(elf("prog", PROGRAM));
    }

    /** Presses the button of that text under the control, or toggles the check box. */
    protected static void press(Control root, String text) {
        for(Button b : findAll(root, Button.class)) {
            if(b.getText().equals(text)) {
                if((b.getStyle() & SWT.CHECK) != 0) {
                    b.setSelection(!b.getSelection());
                }
                b.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** In the open chooser, selects the row whose first cell has the text and presses OK. */
    protected static void choose(Class<? extends JebDialog> chooser, String row) {
        Shell shell = JebDialog.getInstance(chooser).getShell();
        Table table = find(shell, Table.class);
        for(int i = 0; i < table.getItemCount(); i++) {
            if(table.getItem(i).getText(0).equals(row)) {
                table.setSelection(i);
            }
        }
        press(shell, "OK");
    }

    /** Once the message box of that title shows, adds its text to the list and closes it. */
    protected static void closeBox(String title, List<String> texts) {
        later(() -> {
            for(Shell box : display.getShells()) {
                if(box.getText().equals(title)) {
                    for(Label l : findAll(box, Label.class)) {
                        if(!l.getText().isEmpty()) {
                            texts.add(l.getText());
                        }
                    }
                    box.close();
                }
            }
        });
    }
}
