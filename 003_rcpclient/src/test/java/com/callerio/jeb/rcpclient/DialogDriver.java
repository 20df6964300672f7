/*
 * Answers UI that a test has not opened yet by polling from the SWT display's timer. Each public
 * entry point fixes a deadline 20 seconds ahead and schedules a check. The check reschedules
 * itself until the awaited shell, client dialog or GTK file chooser is visible, then acts on it
 * once. Every check runs on the display thread, so the answer must be registered before the code
 * that opens the dialog runs its event loop. That loop then lets the timers fire. Past the
 * deadline a check throws an AssertionError naming what was awaited, and the polling stops.
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.rcpclient.DialogDriver;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Drives the dialogs that the client opens while a test runs, as a user would: the client's
 * dialogs, message boxes and the GTK file chooser of an SWT FileDialog. An answer waits for its
 * dialog 20 seconds at most.
 */
public class DialogDriver {
    /**
     * JNA binding to GTK 3, loaded when the interface is first used, so file chooser handling
     * needs libgtk-3 on the test machine; each method name must match its C symbol exactly.
     */
    interface Gtk extends Library {
        Gtk INSTANCE = Native.load("libgtk-3.so.0", Gtk.class);

        Pointer gtk_window_list_toplevels();

        void g_list_free(Pointer list);

        String g_type_name_from_instance(Pointer instance);

        boolean gtk_widget_get_visible(Pointer widget);

        int gtk_file_chooser_get_action(Pointer chooser);

        boolean gtk_file_chooser_set_filename(Pointer chooser, String filename);

        void gtk_file_chooser_set_current_name(Pointer chooser, String name);

        String gtk_file_chooser_get_filename(Pointer chooser);

        void gtk_dialog_response(Pointer dialog, int response);
    }

    /**
     * Values from GTK's GtkFileChooserAction and GtkResponseType enums, compared against what the
     * chooser reports and sent back to it.
     */
    private static final int GTK_FILE_CHOOSER_ACTION_SAVE = 1;
    private static final int GTK_RESPONSE_ACCEPT = -3;

    /**
     * @return the rows of the table, their cells separated by '|'
     */
    public static List<String> rows(Table table) {
        // Each row joins every column's text, empty cells included, so cells "a", "" and "c" give
        // "a||c"; a table with no columns gives one empty string per row.
        List<String> r = new ArrayList<>();
        for(TableItem item : table.getItems()) {
            List<String> cells = new ArrayList<>();
            for(int c = 0; c < table.getColumnCount(); c++) {
                cells.add(item.getText(c));
            }
            r.add(String.join("|", cells));
        }
        return r;
    }

    /**
     * Once a file chooser shows, selects the file in it and, once it is selected, accepts it.
     */
    public static void fileChooser(Display display, String path) {
        fileChooser(display, path, System.currentTimeMillis() + 20000);
    }

    /**
     * All retries share the deadline computed by the public overload, so the 20 seconds do not
     * restart on each attempt.
     */
    private static void fileChooser(Display display, String path, long end) {
        display.timerExec(200, () -> {
            Gtk gtk = Gtk.INSTANCE;
            Pointer list = gtk.gtk_window_list_toplevels();
            Pointer chooser = null;
            // Walks the GList by hand: a node holds its data pointer at offset 0 and its next
            // pointer one pointer size later, and a null next ends the walk. If several visible
            // choosers exist, the last one found wins.
            for(Pointer l = list; l != null; l = l.getPointer(Native.POINTER_SIZE)) {
                Pointer w = l.getPointer(0);
                if("GtkFileChooserDialog".equals(gtk.g_type_name_from_instance(w)) && gtk.gtk_widget_get_visible(w)) {
                    chooser = w;
                }
            }
            // Frees only the list nodes that gtk_window_list_toplevels allocated, not the windows
            // they point to.
            gtk.g_list_free(list);
            // Accepting happens only on a tick where the chooser already reports the wanted path,
            // so a selection made on an earlier tick is verified before the dialog is answered.
            if(chooser != null && path.equals(gtk.gtk_file_chooser_get_filename(chooser))) {
                gtk.gtk_dialog_response(chooser, GTK_RESPONSE_ACCEPT);
                return;
            }
            if(chooser != null) {
                gtk.gtk_file_chooser_set_filename(chooser, path);
                // In save mode the name box also receives the last path element, e.g. "out.txt"
                // for "/tmp/out.txt".
                if(gtk.gtk_file_chooser_get_action(chooser) == GTK_FILE_CHOOSER_ACTION_SAVE) {
                    gtk.gtk_file_chooser_set_current_name(chooser, new File(path).getName());
                }
            }
            // Checked before rescheduling, so once the deadline passes the error ends the chain
            // instead of polling forever.
            retry(end, "file chooser");
            fileChooser(display, path, end);
        });
    }

    /**
     * Once a shell of that title shows, adds the texts of its labels (the message) to seen, types
     * the input (if not null) in its text box and presses its button of that text.
     */
    public static void shell(Display display, String title, String input, String button, List<String> seen) {
        whenShown(display, title, shell -> {
            for(Label label : ClientTestBase.findAll(shell, Label.class)) {
                // Empty labels are skipped, so seen gets one entry per non-empty label, in the
                // order findAll returns them.
                if(!label.getText().isEmpty()) {
                    seen.add(label.getText());
                }
            }
            if(input != null) {
                // Only the text box that find returns receives the input.
                ClientTestBase.find(shell, Text.class).setText(input);
            }
            for(Button b : ClientTestBase.findAll(shell, Button.class)) {
                // Mnemonic markers are stripped before comparing, so "&OK" matches "OK". Only the
                // first match is pressed; if none matches, nothing is pressed and no retry
                // follows.
                if(b.getText().replace("&", "").equals(button)) {
                    // notifyListeners runs the selection listeners directly, without a real click
                    // or focus change.
                    b.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
        });
    }

    /**
     * Once a shell of that title shows, acts on it.
     */
    public static void whenShown(Display display, String title, Consumer<Shell> action) {
        whenShown(display, title, action, System.currentTimeMillis() + 20000);
    }

    private static void whenShown(Display display, String title, Consumer<Shell> action, long end) {
        // Checks every 100 ms; the first visible shell whose title is exactly equal is acted on,
        // and only once.
        display.timerExec(100, () -> {
            for(Shell shell : display.getShells()) {
                if(shell.isVisible() && title.equals(shell.getText())) {
                    action.accept(shell);
                    return;
                }
            }
            retry(end, title);
            whenShown(display, title, action, end);
        });
    }

    /**
     * Once a dialog of the class is open, acts on it.
     */
    public static <T extends JebDialog> void dialog(Display display, Class<T> type, Consumer<T> action) {
        dialog(display, type, action, System.currentTimeMillis() + 20000);
    }

    private static <T extends JebDialog> void dialog(Display display, Class<T> type, Consumer<T> action, long end) {
        display.timerExec(100, () -> {
            // The action waits until the instance that getInstance returns has a visible shell,
            // not merely until one exists.
            T dlg = JebDialog.getInstance(type);
            if(dlg != null && dlg.getShell().isVisible()) {
                action.accept(dlg);
                return;
            }
            retry(end, type.getSimpleName());
            dialog(display, type, action, end);
        });
    }

    /**
     * Throws from inside the timer callback on the display thread, so the failure surfaces from
     * whichever event loop was dispatching it.
     */
    private static void retry(long end, String what) {
        if(System.currentTimeMillis() > end) {
            throw new AssertionError("no " + what + " shown");
        }
    }
}
