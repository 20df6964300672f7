/*
 * Static shortcuts that open JFace message, question and input dialogs. Overloads without a shell
 * parameter use the active shell of the current thread's display, which is null off the display
 * thread. error alone moves onto the display thread first.
 */
package com.callerio.jeb.rcpclient.extensions;

import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.util.base.OSType;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Message boxes and other user interaction shortcuts.
 */
public class UI {
    /**
     * Computed once, when the class is loaded.
     */
    public static final boolean isMac = OSType.determine() == OSType.MAC;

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

    public static void warn(Shell shell, String title, String msg) {
        MessageDialog.openWarning(shell, title, msg);
    }

    /**
     * @return true if the user confirmed
     */
    public static boolean confirm(Shell shell, String title, String msg) {
        return MessageDialog.openConfirm(shell, title, msg);
    }

    public static void warn(String msg) {
        MessageDialog.openWarning(activeShell(), "Warning", msg);
    }

    /**
     * May be called from any thread: the message box shows on the display's thread.
     */
    public static void error(String msg) {
        // Running inside syncExec lets activeShell see the display's thread, and the caller waits
        // until the box is closed.
        Display.getDefault().syncExec(() -> MessageDialog.openError(activeShell(), "Error", msg));
    }

    /**
     * Asks the user for a text.
     *
     * @return the text entered, null if the dialog was cancelled
     */
    public static String ask(Shell shell, String title, String msg, String initialValue) {
        InputDialog dlg = new InputDialog(shell, title, msg, initialValue, null);
        // Any return other than OK, including closing the window, gives null.
        return dlg.open() == InputDialog.OK ? dlg.getValue() : null;
    }

    /**
     * Asks a question that the user answers with Yes, No or Cancel.
     *
     * @return true for Yes, false for No, null if the question was cancelled
     */
    public static Boolean questionWithCancel(Shell shell, String title, String msg) {
        // The buttons are Yes, No and Cancel in that order, and Yes is the default button (index
        // 0); open() returns the index of the button pressed.
        int r = new MessageDialog(shell, title, null, msg, MessageDialog.QUESTION_WITH_CANCEL, 0, "Yes", "No",
                "Cancel").open();
        // Cancel, and any other return code, gives null.
        return r == 0 ? Boolean.TRUE : r == 1 ? Boolean.FALSE : null;
    }

    /**
     * @return the client's main shell, where its parts are docked; the active shell if there is no
     *         client
     */
    public static Shell getDockShell() {
        RcpClientContext context = RcpClientContext.getInstance();
        // Without a client context, the active shell is used instead.
        return context == null ? activeShell() : context.getMainShell();
    }

    /** A Yes/No question; true for Yes. */
    public static boolean question(Shell shell, String title, String msg) {
        return MessageDialog.openQuestion(shell, title, msg);
    }


    private static Shell activeShell() {
        // Display.getCurrent() is null on any thread that is not a display's thread, and then the
        // dialog gets no parent shell.
        return Display.getCurrent() == null ? null : Display.getCurrent().getActiveShell();
    }
}
