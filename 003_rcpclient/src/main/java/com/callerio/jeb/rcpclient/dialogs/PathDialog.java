/*
 * A modal dialog that asks for one path, shown as a message, a text box and a browse button that
 * opens the platform file or folder chooser chosen by the Type given at construction. The browse
 * step only fills the text box; the path is read when the user confirms, and open returns it, or
 * null when the dialog is not confirmed.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.format.Strings;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Filepath input dialog box.
 * 
 */
public class PathDialog extends JebDialog {
    public enum Type {
        SAVE_TO_FILE,
        SELECT_FILE,
        SELECT_FOLDER
    }

    Type type;
    String msg;
    String defaultPath;
    Text wPath;
    String selectedPath;

    public PathDialog(Shell parent, Type type, String msg, String defaultPath) {
        super(parent, "Path selection", true, true, null);
        // The browse handler switches on type, so a null type is rejected here instead of failing
        // later.
        if(type == null)
            throw new IllegalArgumentException();
        this.type = type;
        this.msg = msg;
        this.defaultPath = defaultPath;
    }

    @Override
    public String open() {
        super.open();
        // selectedPath is set only in onConfirm, so cancelling returns null.
        return selectedPath;
    }

    @Override
    protected void onConfirm() {
        // Whatever is in the text box is taken as is, typed or browsed, with no check that it
        // exists.
        selectedPath = wPath.getText();
        super.onConfirm();
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent, 1);
        UIUtil.createWrappedLabel(parent, Strings.safe(msg, "Provide a valid path"));

        Composite c1 = UIUtil.createCompositeGrid(parent, SWT.NONE, 1, 2, null);
        wPath = UIUtil.createTextboxInGrid(c1, SWT.BORDER, 60, 1);
        if(defaultPath != null)
            wPath.setText(defaultPath);

        UIUtil.createTightPushbox(c1, "Select...", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                String chosenPath = null;
                switch(type) {
                case SELECT_FILE:
                case SAVE_TO_FILE: {
                    // Both file types share one branch; only the dialog style differs, open for
                    // SELECT_FILE and save for SAVE_TO_FILE.
                    FileDialog dlg = new FileDialog(getShell(), type == Type.SELECT_FILE ? SWT.OPEN : SWT.SAVE);
                    dlg.setText("Create or save to file...");
                    String path = wPath.getText();
                    if(path != null && path.length() > 0) {
                        File file = new File(path);

                        // base folder
                        File base = file.getParentFile();
                        // A parent folder that does not exist is not used as the start folder, but
                        // the file name is still prefilled.
                        if(base != null && base.isDirectory())
                            dlg.setFilterPath(base.getAbsolutePath());

                        // default name
                        String name = file.getName();
                        dlg.setFileName(name);
                    }
                    chosenPath = dlg.open();
                    break;
                }
                case SELECT_FOLDER: {
                    DirectoryDialog dlg = new DirectoryDialog(getShell());
                    dlg.setText("Select a folder...");
                    String path = wPath.getText();
                    if(path != null && path.length() > 0) {
                        File file = new File(path);
                        // The folder chooser starts in the typed path only when it names an
                        // existing directory.
                        if(file.isDirectory())
                            dlg.setFilterPath(path);
                    }
                    chosenPath = dlg.open();
                    break;
                }
                }
                // A cancelled chooser returns null, which keeps the current text.
                if(chosenPath != null)
                    wPath.setText(chosenPath);
            }
        });
        createOkayCancelButtons(parent);
    }
}
