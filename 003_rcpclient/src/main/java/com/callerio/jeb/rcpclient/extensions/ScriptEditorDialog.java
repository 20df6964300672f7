/*
 * Shows a resizable Python script editor dialog built on a StyledTextEditor, optionally bound to a
 * file and a client context. The editor's save, run and caret callbacks are routed to this
 * dialog's save(), run() and caretMoved(), and its dirty flag drives a "* " prefix on the title.
 * Closing the shell goes through askSave(), which can veto the close. run() saves first, then asks
 * the context to execute the file by path. Text given to setContents before the widgets exist is
 * kept and loaded when the contents are built, unless a readable file takes precedence.
 */
package com.callerio.jeb.rcpclient.extensions;

import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.iviewers.StyleManager;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.io.IO;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The Script Editor is a simple JEB-style text editor.
 */
public class ScriptEditorDialog extends JebDialog {
    private static final ILogger logger = GlobalLog.getLogger(ScriptEditorDialog.class);

    /**
     * Wraps the StyledText w, which createContents builds, and tracks dirty state and the undo
     * stack.
     */
    StyledTextEditor editor;
    /**
     * Null until createContents runs; setContents relies on this to decide where the text goes.
     */
    StyledText w;
    String textLabel = "JEB scripts must be written using the Python 2.7 syntax.";
    /**
     * Null until the first save picks a path; after that every save writes here without asking.
     */
    File file;
    RcpClientContext context;
    String initialContents;
    Label wCaret;

    public ScriptEditorDialog(Shell parent, File file, RcpClientContext context) {
        super(parent, SWT.DIALOG_TRIM | SWT.RESIZE, file == null ? "Script Editor" : file.getPath() + " - Script Editor",
                null);
        this.file = file;
        this.context = context;
        StyleManager styleman;
        // Without a context a standalone style manager is built so the editor still works,
        // although run() then does nothing.
        if(context == null) {
            styleman = new StyleManager(null, null);
        }
        else {
            styleman = context.getStyleManager();
        }
        this.editor = new StyledTextEditor("py", styleman) {
            @Override
            public void onSave() {
                ScriptEditorDialog.this.save();
            }

            @Override
            protected void onRun() {
                ScriptEditorDialog.this.run();
            }

            @Override
            protected void onCaretMoved(int row, int col) {
                ScriptEditorDialog.this.caretMoved(row, col);
            }

            @Override
            protected void onDirtyChanged(boolean dirty) {
                String text = ScriptEditorDialog.this.getShell().getText();
                // The "* " marker is added or removed only once, so repeated notices of the same
                // state leave the title unchanged.
                if(dirty) {
                    if(text.startsWith("* ")) {
                        return;
                    }
                    text = "* " + text;
                }
                else {
                    if(!text.startsWith("* ")) {
                        return;
                    }
                    text = text.substring(2);
                }
                ScriptEditorDialog.this.getShell().setText(text);
            }
        };
    }

    public File getFile() {
        return file;
    }

    public StyledTextEditor getEditor() {
        return editor;
    }

    @Override
    public final void createContents(Composite composite) {
        UIUtil.setStandardLayout(composite);
        // Clearing doit vetoes the close when the user cancels the prompt or the save fails.
        shell.addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent e) {
                if(!askSave()) {
                    e.doit = false;
                }
            }
        });

        if(textLabel != null)
            (new Label(composite, SWT.NONE)).setText(textLabel);

        w = new StyledText(composite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        editor.build(w);
        w.setEditable(true);

        Font font = UIUtil.getCodeFont();
        w.setFont(font);

        GridData data = new GridData();
        // The initial size is 100 average-width characters by 50 lines in the code font. The GC is
        // disposed in finally because it holds a native resource.
        int colcount = 100, linecount = 50;
        GC gc = new GC(w);
        try {
            gc.setFont(w.getFont());
            FontMetrics fm = gc.getFontMetrics();
            data = new GridData((int) (colcount * fm.getAverageCharacterWidth()), linecount * fm.getHeight());
        }
        finally {
            gc.dispose();
        }

        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessVerticalSpace = true;
        data.verticalAlignment = GridData.FILL;
        w.setLayoutData(data);

        String buffer;
        // A readable file wins over text passed to setContents. A read error shows a placeholder
        // line instead of failing.
        if(file != null && file.isFile()) {
            try {
                buffer = Strings.decodeLocal(IO.readFile(file));
            }
            catch(IOException e1) {
                buffer = "# error: cannot read file";
            }
            w.setText(buffer);
        }
        else if(initialContents != null) {
            w.setText(initialContents);
        }
        // Loaded text must not be undoable or count as a change; otherwise closing right away
        // would prompt to save.
        editor.resetUndoStack();
        editor.setDirty(false);

        // The spaces reserve room for the row:col text that caretMoved writes.
        wCaret = UIUtil.createLabelInGridLayout(composite, SWT.NONE, "                      ", 1);
        wCaret.setLayoutData(GridDataMaker.create().setGrabExcessHorizontalSpace(true).data());

        // 805306368 is the custom Execute button; getButtonText labels it and onButtonClick
        // handles it.
        createButtons(composite, new int[] { SWT.OK, SWT.SAVE, 805306368 }, SWT.OK);

        // The shortcut hints differ only in the platform's modifier key.
        getButtonByStyle(SWT.SAVE).setToolTipText(UI.isMac ? "Command + S" : "CTRL + S");
        getButtonByStyle(805306368).setToolTipText(UI.isMac ? "Command + Enter" : "CTRL + Enter");
    }

    @Override
    protected void onButtonClick(int buttonId) {
        if(buttonId == SWT.OK) {
            shell.close();
        }
        else if(buttonId == SWT.SAVE) {
            save();
        }
        else if(buttonId == 805306368) {
            run();
        }
        else {
            super.onButtonClick(buttonId);
        }
    }

    @Override
    protected String getButtonText(int btnId, String defaultBtnText) {
        if(btnId == SWT.OK) {
            return "Close";
        }
        if(btnId == 805306368) {
            return "Execute";
        }
        // Other ids, including SWT.SAVE, keep their default labels.
        return defaultBtnText;
    }

    public void setContents(String s) {
        // Before createContents the text is stored and loaded later. After it, styles are
        // reapplied because the whole text changed.
        if(w == null) {
            initialContents = s;
        }
        else {
            w.setText(s);
            editor.applyStyles();
        }
    }

    /**
     * Returns false when the user cancels, or when the save asked for fails or is cancelled.
     * Answering no closes without saving.
     */
    boolean askSave() {
        // A clean editor closes without a prompt; a null answer from the question means cancel.
        if(editor.isDirty()) {
            Boolean r = UI.questionWithCancel(getShell(), "Content modified", "Save the updates before exiting the editor?");
            if(r == null) {
                return false;
            }
            if(r) {
                return save();
            }
        }
        return true;
    }

    boolean save() {
        // Cancelling the file chooser returns false and leaves file null, so the next save asks
        // again.
        if(file == null) {
            FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
            dlg.setFilterExtensions(new String[] { "*.py" });
            String path = dlg.open();
            if(path == null) {
                return false;
            }
            file = new File(path);
        }

        String buffer = w.getText();
        try {
            IO.writeFile(file, Strings.encodeLocal(buffer));
        }
        catch(IOException e) {
            UI.error("Writing failed!");
            return false;
        }
        editor.setDirty(false);
        return true;
    }

    /**
     * Returns false without a context or when the save does not complete. The script runs from the
     * saved file, so the disk copy is brought in line with the buffer first.
     */
    boolean run() {
        if(context == null) {
            return false;
        }
        if(!save()) {
            return false;
        }
        return context.executeScript(getShell(), file.getPath());
    }

    void caretMoved(int row, int col) {
        // For example, row 3 and column 7 show "3:7".
        wCaret.setText(Strings.ff("%d:%d", row, col));
    }
}
