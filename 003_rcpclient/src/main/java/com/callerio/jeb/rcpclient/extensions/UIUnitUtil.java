/*
 * Ties a shell's lifetime to a unit's lifetime. A listener on the unit closes the shell when a
 * UnitDisposed event names that same unit, and the shell's dispose listener removes that unit
 * listener again, so it does not outlive the shell.
 */
package com.callerio.jeb.rcpclient.extensions;

import com.callerio.jeb.core.events.J;
import com.callerio.jeb.core.events.JebEvent;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.util.events.IEvent;
import com.callerio.jeb.util.events.IEventListener;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UIUnitUtil {
    /**
     * Monitors a unit and close the shell as soon as the unit is disposed.
     * 
     * @param shell a {@link Shell}
     * @param unit an {@link IUnit}
     */
    public static void setAutoCloseWhenDisposed(Shell shell, IUnit unit) {
        // If either side is null or already disposed, nothing is registered.
        if(shell == null || shell.isDisposed() || unit == null || unit.isDisposed()) {
            return;
        }

        final Display display = shell.getDisplay();
        final IEventListener listener = new IEventListener() {
            @Override
            public void onEvent(IEvent e) {
                if(e instanceof JebEvent) {
                    if(e.getType() == J.UnitDisposed && e.getData() == unit) {
                        if(!shell.isDisposed()) {
                            // asyncExec runs the close later on the display's UI thread, whichever
                            // thread delivered the event. The isDisposed check skips a shell that
                            // is already gone.
                            display.asyncExec(() -> shell.close());
                        }
                    }
                }
            }
        };
        unit.addListener(listener);

        shell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                unit.removeListener(listener);
            }
        });
    }

}
