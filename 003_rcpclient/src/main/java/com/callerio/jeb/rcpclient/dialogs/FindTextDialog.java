/*
 * Drives repeated searches from one dialog. createContents pre-fills the text and option boxes
 * from the current finder's options and from the history. Each confirm writes the user's choices
 * into the finder's options and runs findman.search. onConfirm never calls the base class, so OK
 * searches instead of closing, and only Cancel (Close) ends the dialog.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.rcpclient.extensions.search.FindTextOptions;
import com.callerio.jeb.rcpclient.extensions.search.FinderManager;
import com.callerio.jeb.rcpclient.extensions.search.IFinder;
import com.callerio.jeb.rcpclient.util.TextHistory;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Find dialog: each click on Find (or Enter) searches the next match with the typed string and
 * options, through a finder manager; the dialog stays open until closed.
 */
public class FindTextDialog extends JebDialog {
    private FinderManager<?> findman;
    private TextHistory history;

    private Combo wText;
    private Button btnCase;
    private Button btnRegex;
    private Button btnReverse;
    private Button btnWrap;
    private Label status;

    /**
     * @param history the strings searched before, may be null
     * @param modeless true to let the user work in the other windows while the dialog is open
     */
    public FindTextDialog(Shell parent, FinderManager<?> findman, TextHistory history, boolean modeless,
            String dlgInternalName, String caption) {
        // Never resizable; modal unless modeless is true.
        super(parent, caption, false, !modeless, dlgInternalName);
        this.findman = findman;
        this.history = history;
    }

    @Override
    protected void createContents(Composite parent) {
        parent.setLayout(new GridLayout(2, false));
        IFinder<?> finder = findman.getFinder();
        // Only read here, to pre-fill the widgets.
        FindTextOptions o = finder.getFindTextOptions(false);

        new Label(parent, SWT.NONE).setText("Find:");
        wText = new Combo(parent, SWT.DROP_DOWN);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = 300;
        wText.setLayoutData(gd);
        if(history != null) {
            List<String> entries = history.getAll();
            // Added in reverse order: for a history of [a, b, c], the drop-down lists c, b, a.
            for(int i = entries.size() - 1; i >= 0; i--) {
                wText.add(entries.get(i));
            }
        }
        // The box starts with the options' search string, not with a history entry.
        wText.setText(o.getSearchString());

        btnCase = createOption(parent, "&Case sensitive", finder.supportCaseInsensitive(), o.isCaseSensitive());
        btnRegex = createOption(parent, "Regular e&xpression", finder.supportRegex(), o.isRegexSearch());
        btnReverse = createOption(parent, "&Reverse search", finder.supportReverseSearch(), o.isReverseSearch());
        btnWrap = createOption(parent, "&Wrap around", finder.supportWrapAround(), o.isWrapAround());

        status = new Label(parent, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        createOkayCancelButtons(parent);
    }

    private Button createOption(Composite parent, String text, boolean supported, boolean selected) {
        Button btn = new Button(parent, SWT.CHECK);
        btn.setText(text);
        btn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        btn.setEnabled(supported);
        // An option the finder doesn't support is disabled and unchecked, so onConfirm reads false
        // for it.
        btn.setSelection(supported && selected);
        return btn;
    }

    @Override
    protected String getButtonText(int btnId, String defaultBtnText) {
        // & marks the mnemonic letter; Cancel is labelled Close because it is the button that ends
        // the dialog.
        return btnId == SWT.OK ? "&Find" : btnId == SWT.CANCEL ? "Close" : defaultBtnText;
    }

    /**
     * Searches the next match; the dialog stays open.
     */
    @Override
    protected void onConfirm() {
        String s = wText.getText();
        // An empty string does nothing: no history entry is added, no search runs, and the status
        // keeps its last text.
        if(s.isEmpty()) {
            return;
        }
        if(history != null) {
            // Recorded before searching, so a string with no match stays in the history too.
            history.record(s);
        }
        FindTextOptions o = findman.getFinder().getFindTextOptions(true);
        o.setSearchString(s);
        o.setCaseSensitive(btnCase.getSelection());
        o.setRegexSearch(btnRegex.getSelection());
        o.setReverseSearch(btnReverse.getSelection());
        o.setWrapAround(btnWrap.getSelection());
        // The status shows Not found when the search reports the end of the search and is cleared
        // otherwise; the shell stays open either way.
        status.setText(findman.search(o).isEndOfSearch() ? "Not found" : "");
    }
}
