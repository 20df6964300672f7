/*
 * Runs the client's menu bar and main loop on the test base's shared display. One test reads
 * accelerators straight from the created menus without showing them. The other checks that an
 * exception thrown by a queued runnable reaches the client's log while the loop keeps running.
 */
package com.callerio.jeb.rcpclient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class MainTest extends ClientTestBase {
    @Test
    void shortcutsExistBeforeTheirMenuIsShown() {
        Shell shell = new Shell(display);
        try {
            Menu bar = Main.createMenuBar(shell);
            List<Integer> accelerators = new ArrayList<>();
            for(MenuItem m : bar.getItems()) {
                for(MenuItem i : m.getMenu().getItems()) {
                    accelerators.add(i.getAccelerator());
                }
            }
            // SWT.MOD1 is the platform's primary modifier, so these checks hold on every platform;
            // MOD1|MOD2|MOD3 with 'P' is a three-modifier shortcut.
            assertTrue(accelerators.contains(SWT.MOD1 | '6'), accelerators.toString());
            assertTrue(accelerators.contains(SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'P'), accelerators.toString());
        }
        finally {
            shell.dispose();
        }
    }

    @Test
    void aFailingCommandIsLoggedAndTheClientGoesOn() {
        Shell shell = new Shell(display);
        display.asyncExec(() -> {
            throw new IllegalStateException("command failed");
        });
        // Queued after the failing runnable, so the dispose can only run if Main.run survived the
        // exception; the test expects run to return once the shell is gone.
        display.asyncExec(shell::dispose);
        Main.run(display, shell);
        String console = RcpClientContext.getInstance().getLogDocument().get();
        assertTrue(console.contains("IllegalStateException: command failed"), console);
    }
}
