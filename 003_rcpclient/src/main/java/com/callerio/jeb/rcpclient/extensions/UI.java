package com.callerio.jeb.rcpclient.extensions;

import com.callerio.jeb.rcpclient.UIAssetManager;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Message boxes and other user interaction shortcuts.
 */
public class UI {
    public static final boolean isMac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

    /**
     * Makes sure the shared asset manager is ready for the current display.
     */
    public static void initialize() {
        UIAssetManager.getInstance();
    }

    public static void info(Shell shell, String title, String msg) {
        MessageDialog.openInformation(shell, title, msg);
    }

    public static void info(String msg) {
        info(activeShell(), "Information", msg);
    }

    public static void warn(String msg) {
        MessageDialog.openWarning(activeShell(), "Warning", msg);
    }

    public static void error(String msg) {
        MessageDialog.openError(activeShell(), "Error", msg);
    }

    /**
     * Asks the user for a text.
     *
     * @return the text entered, null if the dialog was cancelled
     */
    public static String ask(Shell shell, String title, String msg, String initialValue) {
        InputDialog dlg = new InputDialog(shell, title, msg, initialValue, null);
        return dlg.open() == InputDialog.OK ? dlg.getValue() : null;
    }

    /** A Yes/No question; true for Yes. */
    public static boolean question(Shell shell, String title, String msg) {
        return MessageDialog.openQuestion(shell, title, msg);
    }

    /** An OK/Cancel confirmation; true for OK. */
    public static boolean confirm(Shell shell, String title, String msg) {
        return MessageDialog.openConfirm(shell, title, msg);
    }

    private static Shell activeShell() {
        return Display.getCurrent() == null ? null : Display.getCurrent().getActiveShell();
    }
}
