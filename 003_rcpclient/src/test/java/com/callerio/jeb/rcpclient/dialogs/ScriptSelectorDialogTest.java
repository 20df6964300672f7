/*
 * Empties the client's scripts folder before each test and writes Python scripts into it; each
 * script writes the name of the main project to a file when run. The dialog lists the scripts, and
 * buttons run, edit, create, browse and refresh them. Windows that a press opens are answered by
 * DialogDriver handlers registered just before that press. Results are checked from the files the
 * scripts wrote and from the message texts the handlers collected.
 */
package com.callerio.jeb.rcpclient.dialogs;

import static com.callerio.jeb.rcpclient.DialogDriver.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.DialogDriver;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.ScriptEditorDialog;
import com.callerio.jeb.util.io.IO;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scripts of the client's scripts folder, listed, run, edited and created.
 */
class ScriptSelectorDialogTest extends ClientTestBase {
    /**
     * Ids of the dialog's own buttons, passed to press in the same way as SWT.OK.
     */
    static final int EXECUTE = 805306368, EDIT = 1073741824, CREATE = 1342177280, BROWSE = 1610612736,
            REFRESH = 1879048192;

    RcpClientContext context = RcpClientContext.getInstance();
    /**
     * Both are instance fields, made again for each test by JUnit.
     */
    File scripts = new File(context.getScriptsDirectory());

    @BeforeEach
    void emptyScriptsFolder() {
        // Deleting and recreating the folder leaves each test with only the scripts it writes
        // itself.
        IO.deleteDirectory(scripts);
        scripts.mkdirs();
    }



    /** A script whose run writes the name of the client's project to the file. */
    private static File script(File dir, String name, String header, File out) throws Exception {
        File f = new File(dir, name + ".py");
        // Needed for scripts in a subfolder that does not exist yet.
        f.getParentFile().mkdirs();
        // The path is written as a Python raw string, so backslashes in a Windows path are kept as
        // they are.
        Files.writeString(f.toPath(), header + "from com.callerio.jeb.client.api import IScript\n" //
                + "class " + name + "(IScript):\n" //
                + "  def run(self, ctx):\n" //
                + "    f = open(r'" + out + "', 'w')\n" //
                + "    f.write(ctx.getMainProject().getName())\n" //
                + "    f.close()\n");
        return f;
    }

    @Test
    void scriptsAreListedSortedRunAndEdited() throws Exception {
        File out = new File(home, "zeta.txt");
        // Lines of the form "#?key=value" give the metadata the table shows: shortcut,
        // description, version and author.
        File zeta = script(scripts, "Zeta", "#?description=Writes the project name\n#?shortcut=Ctrl+Shift+Z\n"
                + "#?author=Ann\n#?version=1.2\n\n", out);
        script(scripts, "alpha", "", new File(home, "alpha.txt"));
        // Running this script raises ZeroDivisionError; the other script in tools calls sys.exit.
        IO.writeFile(new File(scripts, "tools/Broken.py"), "1 / 0\n".getBytes(), true);
        IO.writeFile(new File(scripts, "tools/Quits.py"), ("import sys\nfrom com.callerio.jeb.client.api import IScript\n"
                + "class Quits(IScript):\n  def run(self, ctx):\n    sys.exit(3)\n").getBytes(), true);
        ScriptSelectorDialog dlg = new ScriptSelectorDialog(mainShell, context);
        List<String> seen = new ArrayList<>();
        later(() -> {
            Table table = find(dlg.getShell(), Table.class);
            // Columns are name, shortcut, folder, description, version and author. alpha sorts
            // before Zeta regardless of case, and the scripts in tools come after the top-level
            // ones.
            assertEquals(List.of("alpha.py|||||", "Zeta.py|Ctrl+Shift+Z||Writes the project name|1.2|Ann",
                    "Broken.py||tools|||", "Quits.py||tools|||"), rows(table));
            table.setSelection(1);
            // Runs Zeta, which writes "Project" to zeta.txt, as checked after open.
            press(dlg, EXECUTE);
            table.setSelection(2);
            // Registered before the press, so the error box is answered with OK and its text
            // collected.
            DialogDriver.shell(display, "Script error", null, "OK", seen);
            press(dlg, EXECUTE);
            // a script's SystemExit is a script error: the client goes on
            table.setSelection(3);
            DialogDriver.shell(display, "Script error", null, "OK", seen);
            press(dlg, EXECUTE);

            table.setSelection(1);
            // The editor is checked and closed with OK from within the handler, which must be in
            // place before EDIT is pressed.
            DialogDriver.dialog(display, ScriptEditorDialog.class, editor -> {
                assertEquals(zeta, editor.getFile());
                assertTrue(find(editor.getShell(), StyledText.class).getText().startsWith("#?description="));
                assertEquals(2, editor.getEditor().getTabSpaces());
                press(editor, SWT.OK);
            });
            press(dlg, EDIT);
            press(dlg, SWT.CANCEL);
        });
        dlg.open();
        assertEquals("Project", Files.readString(out.toPath()));
        // There is one error text per failing script, and none for the two that run fine.
        assertEquals(2, seen.size());
        assertTrue(seen.get(0).contains("ZeroDivisionError") && seen.get(1).contains("SystemExit"), seen.toString());
    }

    @Test
    void createdScriptStartsFromTheTemplateAndRuns() {
        ScriptSelectorDialog dlg = new ScriptSelectorDialog(mainShell, context);
        List<String> seen = new ArrayList<>();
        later(() -> {
            // A name with a space is refused: the warning names the file "my script.py", and
            // nothing is created.
            DialogDriver.shell(display, "New Script", "my script", "OK", seen);
            DialogDriver.shell(display, "Warning", null, "OK", seen);
            press(dlg, CREATE);

            DialogDriver.shell(display, "New Script", "Hello", "OK", seen);
            DialogDriver.dialog(display, ScriptEditorDialog.class, editor -> {
                assertEquals(new File(scripts, "Hello.py"), editor.getFile());
                assertTrue(find(editor.getShell(), StyledText.class).getText().contains("class Hello(IScript):"));
                DialogDriver.shell(display, "Info", null, "OK", seen);
                // The editor button with this id brings up an Info box naming the current project,
                // whose text is collected.
                press(editor, 805306368);
                press(editor, SWT.OK);
            });
            press(dlg, CREATE);
            // After the refresh, the new Hello.py is listed first.
            press(dlg, REFRESH);
            assertEquals("Hello.py", find(dlg.getShell(), Table.class).getItem(0).getText(0));
            press(dlg, SWT.CANCEL);
        });
        dlg.open();
        assertEquals(List.of("Script name?", "Illegal script name: my script.py", "Script name?",
                "Current project: " + context.getMainProject()), seen);
    }

    @Test
    void browsedScriptRunsAndItsFolderIsRemembered() throws Exception {
        File dir = Files.createTempDirectory("picked").toFile();
        File out = new File(dir, "out.txt");
        File picked = script(dir, "Picked", "", out);
        ScriptSelectorDialog dlg = new ScriptSelectorDialog(mainShell, context);
        later(() -> {
            // The file chooser is answered with the script's path, so BROWSE runs a script from
            // outside the scripts folder.
            DialogDriver.fileChooser(display, picked.getPath());
            press(dlg, BROWSE);
            press(dlg, SWT.CANCEL);
        });
        dlg.open();
        assertEquals("Project", Files.readString(out.toPath()));
        // The folder of the browsed script is saved in the settings and is still there after a
        // restart.
        assertEquals(dir.getPath(), settingsAfterRestart().getString(".ui.dialogs.DefaultPath.dlgJebFileExecuteScript"));
    }
}
