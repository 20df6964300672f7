/*
 * Lists the scripts known to the script manager in a table, sorted by folder relative to the
 * scripts directory and then by name. Buttons let the user run, edit, create, or browse for
 * scripts. reload fills the entries list and the data frame in the same order, so a table row
 * index is also an index into entries, and every button handler relies on that. open reloads
 * before showing; after the dialog closes, getSelectedEntry maps the returned row index back to a
 * file path.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.client.Licensing;
import com.callerio.jeb.client.S;
import com.callerio.jeb.client.script.ScriptUtil;
import com.callerio.jeb.core.Version;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.ScriptEditorDialog;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.handlers.file.scripts.ScriptEntry;
import com.callerio.jeb.rcpclient.util.DataFrame;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.io.IO;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ScriptSelectorDialog extends DataFrameDialog {
    RcpClientContext context;
    List<ScriptEntry> entries;

    public ScriptSelectorDialog(Shell parent, RcpClientContext context) {
        super(parent, "JEB Scripts", false, null);
        this.context = context;

        // The single-instance check applies only to debug builds; other builds allow a second
        // dialog.
        if(Licensing.isDebugBuild() && hasInstance()) {
            throw new IllegalStateException("A script selector dialog already exists!");
        }
    }

    @Override
    public Integer open() {
        // Reloads on every open so that scripts added on disk since the last showing appear.
        reload();
        String msg = Strings.ff("Select and/or execute script(s), create new or edit existing scripts.\nDirectory: %s", context.getScriptsDirectory());
        setMessage(msg);
        selectedIndex = super.open();
        return selectedIndex;
    }

    /**
     * -1 means no row; the field holds that value until open returns.
     */
    private int selectedIndex = -1;

    /**
     * Callable only once the shell is disposed; an index outside entries gives null.
     */
    public String getSelectedEntry() {
        if(!shell.isDisposed())
            throw new IllegalStateException("Shell be called only after the dialog was closed");
        if(selectedIndex < 0 || selectedIndex >= entries.size())
            return null;
        return entries.get(selectedIndex).getFile().getAbsolutePath();
    }

    @Override
    protected void createButtons(Composite parent) {
        // buttons: hidden default, close, execute, edit, create, browse, refresh
        createButtons(parent, new int[] { SWT.OK, SWT.CANCEL, 805306368, 1073741824, 1342177280, 1610612736, 1879048192 }, SWT.OK);
        // SWT.OK stays the default button but is hidden, so only the action buttons are visible.
        hideButton(SWT.OK);
    }

    @Override
    protected String getButtonText(int btnId, String defaultBtnText) {
        if(btnId == SWT.CANCEL)
            return "Close";
        if(btnId == 805306368)
            return "Execute";
        if(btnId == 1073741824)
            return "Edit...";
        if(btnId == 1342177280)
            return "Create...";
        if(btnId == 1610612736)
            return "Browse...";
        if(btnId == 1879048192)
            return "Refresh";
        // Ids not matched above fall back to the base class text.
        return super.getButtonText(btnId, defaultBtnText);
    }

    @Override
    protected void onButtonClick(int buttonId) {
        if(buttonId == 805306368) {
            // The row index goes straight into entries because reload added rows in entries order;
            // a negative or out-of-range index does nothing.
            int index = getSelectedRow();
            if(index < 0 || index >= entries.size())
                return;
            String path = entries.get(index).getFile().getAbsolutePath();
            context.executeScript(getShell(), path);
        }
        else if(buttonId == 1073741824) {
            int index = getSelectedRow();
            if(index < 0 || index >= entries.size())
                return;
            File file = entries.get(index).getFile();
            ScriptEditorDialog dlg = new ScriptEditorDialog(UI.getDockShell(), file, context);
            String text = readFile(file);
            // Editor indentation is taken from the file's first def line.
            dlg.getEditor().setTabSpaces(determineTabs(text));
            dlg.open();
        }
        else if(buttonId == 1342177280) {
            String scriptname = UI.ask(getShell(), "New Script", "Script name?", "");
            // null means the prompt was cancelled.
            if(scriptname == null)
                return;

            // The single %s in the template becomes the class name derived from the script's file
            // name.
            String tpl = "#?description=\n" +
                    "#?shortcut=\n" +
                    "\n" +
                    "from com.callerio.jeb.client.api import IScript, IGraphicalClientContext\n" +
                    "from com.callerio.jeb.core.units.code import ICodeUnit\n" +
                    "\n" +
                    "class %s(IScript):\n" +
                    "  def run(self, ctx):\n" +
                    "    prj = ctx.getMainProject()\n" +
                    "    msg = 'Current project: ' + str(prj)\n" +
                    "    if isinstance(ctx, IGraphicalClientContext):\n" +
                    "      ctx.displayMessageBox('Info', msg, None, None)\n" +
                    "    else:\n" +
                    "      print(msg)  # headless mode (command line)\n";

            // For example, "foo" becomes "foo.py" before the class name is derived.
            if(!scriptname.endsWith(".py"))
                scriptname += ".py";

            String classname = ScriptUtil.filenameToClassname(scriptname);
            // A name for which filenameToClassname returns null is refused with a warning, and no
            // editor opens.
            if(classname == null) {
                UI.warn("Illegal script name: " + scriptname);
                return;
            }

            File file = new File(context.getScriptsDirectory(), scriptname);
            ScriptEditorDialog dlg = new ScriptEditorDialog(UI.getDockShell(), file, context);

            String text;
            // An existing file is read only to work out its indentation; setContents with the
            // template happens only when no file exists yet.
            if(file.isFile()) {
                text = readFile(file);
            }
            else {
                text = Strings.ff(tpl, classname);
                dlg.setContents(text);
            }
            dlg.getEditor().setTabSpaces(determineTabs(text));
            dlg.open();
        }
        else if(buttonId == 1610612736) {
            // A script picked anywhere on disk runs directly and is not added to the table.
            String path = askForScriptPath();
            if(path != null) {
                context.executeScript(getShell(), path);
            }
        }
        else if(buttonId == 1879048192) {
            // reload refills entries and the data frame, then refresh is called so the table shows
            // the new rows.
            reload();
            refresh();
        }
        else {
            super.onButtonClick(buttonId);
        }
    }

    /**
     * An IOException yields a placeholder comment line instead of an exception, so callers still
     * get text.
     */
    static String readFile(File file) {
        String buffer;
        try {
            buffer = Strings.decodeLocal(IO.readFile(file));
        }
        catch(IOException e) {
            buffer = "# error: cannot read file";
        }
        return buffer;
    }

    /**
     * Returns the column of the first line whose trimmed text starts with "def "; for example, "
     * def run(self, ctx):" gives 2. Returns 0 when no such line exists.
     */
    static int determineTabs(String buffer) {
        for(String line : Strings.splitLines(buffer)) {
            if(line.trim().startsWith("def ")) {
                return line.indexOf("def ");
            }
        }
        return 0;
    }

    private String askForScriptPath() {
        return askForScriptPath(getShell(), context);
    }

    /**
     * The start folder is the one stored under "dlgJebFileExecuteScript", or the scripts directory
     * when none is stored or the stored folder no longer exists; any exception while setting it is
     * ignored. After a pick, the chosen file's parent folder is stored under the same key.
     */
    static String askForScriptPath(Shell shell, RcpClientContext context) {
        FileDialog dlg = new FileDialog(shell, SWT.OPEN);
        dlg.setText(S.s(318));
        dlg.setFilterExtensions(new String[] { "*.py", "*.*" });
        dlg.setFilterNames(new String[] { S.s(674) + " (*.py)", S.s(55) + " (*.*)" });
        try {
            String defaultDir = context.getDefaultPathForDialog("dlgJebFileExecuteScript");
            if(defaultDir == null || !new File(defaultDir).exists()) {
                defaultDir = new File(context.getScriptsDirectory()).getAbsolutePath();
            }
            dlg.setFilterPath(defaultDir);
        }
        catch(Exception e) {
            // ignore
        }

        String path = dlg.open();
        if(path != null) {
            String newDefaultDir = new File(path).getParent();
            context.setDefaultPathForDialog("dlgJebFileExecuteScript", newDefaultDir);
        }
        return path;
    }

    private void reload() {
        DataFrame df = getDataFrame();
        if(df == null) {
            // The frame is created on the first reload; later reloads clear and reuse it. Each row
            // gives its six values in the same column order as these headers.
            df = new DataFrame(S.s(591), "Shortcut", "Location", S.s(268), S.s(818), S.s(86));
            setDataFrame(df);
        }
        else {
            df.clear();
        }

        // entries is replaced on each reload, and the row indexes used by the buttons refer to
        // this new list.
        entries = context.getScriptManager().getEntries(false, false);

        // Generate a sorted table (by location, name)
        // Calculating the location once
        IdentityHashMap<ScriptEntry, String> locmap = new IdentityHashMap<>();
        File scriptsdir = new File(context.getScriptsDirectory());
        for(ScriptEntry e : entries) {
            // The location is the script's parent folder relative to the scripts directory; null
            // becomes "", which sorts before any non-empty location.
            String relloc = IO.getRelativePath(e.getFile().getParentFile(), scriptsdir);
            if(relloc == null) {
                relloc = "";
            }
            locmap.put(e, relloc);
        }

        // Locations are compared with plain String.compareTo, and names only on a tie, with this
        // comparator.
        Comparator<String> cmp = Strings.getComparator(false, false);
        entries.sort(new Comparator<ScriptEntry>() {
            @Override
            public int compare(ScriptEntry o1, ScriptEntry o2) {
                String loc1 = locmap.get(o1);
                String loc2 = locmap.get(o2);
                // For example, "" sorts before "sub", so scripts directly in the scripts directory
                // come before any subfolder.
                int r = loc1.compareTo(loc2);
                if(r != 0) {
                    return r;
                }
                return cmp.compare(o1.getName(), o2.getName());
            }
        });

        // Generate the table data from the sorted entry list
        for(ScriptEntry e : entries) {
            String name = e.getName();
            String shortcut = e.getMetadata().getShortcutString();
            String desc = e.getMetadata().getDescription();
            String author = e.getMetadata().getAuthor();
            Version ver = e.getMetadata().getVersion();
            // A missing version shows as an empty cell.
            String version = ver == null ? "" : ver.toString();
            String relloc = locmap.get(e);

            df.addRow(name, shortcut, relloc, desc, version, author);
        }
    }
}
