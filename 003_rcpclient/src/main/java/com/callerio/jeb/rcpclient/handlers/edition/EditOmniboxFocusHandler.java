/*
 * Focuses the main window's omnibox from the MOD1+K accelerator. A display-wide key filter,
 * installed by the constructor, does the same for the extra accelerators. The filter consumes a
 * matching key press, so no widget also receives it.
 */
package com.callerio.jeb.rcpclient.handlers.edition;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.rcpclient.omnibox.Omnifind;

import java.util.List;

import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Gives the focus to the omnibox of the main window. Besides the menu's accelerator, its extra
 * accelerators do it from anywhere in the main window.
 */
public class EditOmniboxFocusHandler extends JebBaseHandler {
    private static final List<Integer> EXTRA_ACCELERATORS = List.of(SWT.MOD1 | SWT.MOD2 | 'F');

    public EditOmniboxFocusHandler() {
        super("omniboxFocus", "Focus Omnibox", AS_PUSH_BUTTON, "Find anything in the project", null, SWT.MOD1 | 'K');
        // Display.getCurrent needs the constructor to run on the UI thread. The filter reacts only
        // to key presses in widgets of the omnibox's own shell.
        Display.getCurrent().addFilter(SWT.KeyDown, e -> {
            Omnifind box = context.getOmnibox();
            if(box != null && !box.isDisposed() && e.widget instanceof Control
                    && ((Control)e.widget).getShell() == box.getShell()
                    && EXTRA_ACCELERATORS.contains(SWTKeySupport.convertEventToUnmodifiedAccelerator(e))) {
                // Setting doit to false stops the event. run still checks again that the omnibox
                // exists and is not disposed.
                e.doit = false;
                run();
            }
        });
    }

    public List<Integer> getExtraAccelerators() {
        return EXTRA_ACCELERATORS;
    }

    @Override
    public boolean canExecute() {
        return context.getOmnibox() != null && !context.getOmnibox().isDisposed();
    }

    @Override
    public void execute() {
        context.getOmnibox().setFocus();
    }
}
