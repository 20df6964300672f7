/*
 * Collects the settings of a code export in one modal, resizable dialog and hands them back after
 * it closes. Setters put the starting values in fields that createContents copies into the
 * widgets. On OK, onConfirm copies the widgets back into the result fields before the shell is
 * disposed. open() returns the class selection, and the getters give the folder and the two
 * limits; all of them keep their defaults (null or 0) when the dialog is cancelled.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.util.format.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Asks which classes to decompile and export (all of them, or those whose name matches a regular
 * expression), the folder to write the sources to, and the time limits of the decompilation.
 */
public class ExportDecompiledCodeDialog extends JebDialog {
    public enum State {
        ALL,
        FILTER
    }

    /**
     * The classes to export: all of them, or those whose name matches the filter.
     */
    public static class ExportStatus {
        private State state;
        /**
         * Null for State.ALL; for State.FILTER, the text typed in the dialog, possibly empty.
         */
        private String filter;

        public ExportStatus(State state, String filter) {
            this.state = state;
            this.filter = filter;
        }

        public State getState() {
            return state;
        }

        /**
         * @return the regular expression, for {@link State#FILTER}
         */
        public String getFilter() {
            return filter;
        }
    }

    /*
     * Further options (export only the items decompiled before, the current source unit, merge all
     * in one file, resume an export): null means the option is not offered. This dialog offers none
     * of them.
     */
    public Boolean optAllow_OnlyDecompiledItems;
    public Boolean optAllow_CurrentSourceUnit;
    public Boolean optAllow_MergeAll;
    public Boolean optAllow_Resume;

    /**
     * Must not be null: createContents reads its state and filter.
     */
    private ExportStatus initialState = new ExportStatus(State.ALL, null);
    private String initialDirectory;
    /**
     * Both limits are 0 unless set, which the spinners show as no limit.
     */
    private int initialItemTimeoutSec;
    private int initialTotalTimeoutSec;

    private Button wAll;
    private Button wFilter;
    private Text wFilterText;
    private Text wDirectory;
    private Spinner wItemTimeout;
    private Spinner wTotalTimeout;

    /**
     * Stays null unless OK was pressed, which is how open() tells a cancel apart.
     */
    private ExportStatus result;
    private String outputDirectory;
    private int itemTimeoutSec;
    private int totalTimeoutSec;

    public ExportDecompiledCodeDialog(Shell parent, String caption) {
        super(parent, caption, true, true);
    }

    public void setInitialState(ExportStatus initialState) {
        this.initialState = initialState;
    }

    public void setInitialDirectory(String initialDirectory) {
        this.initialDirectory = initialDirectory;
    }

    /**
     * @param seconds 0 for no limit
     */
    public void setInitialItemTimeoutSec(int seconds) {
        initialItemTimeoutSec = seconds;
    }

    /**
     * @param seconds 0 for no limit
     */
    public void setInitialTotalTimeoutSec(int seconds) {
        initialTotalTimeoutSec = seconds;
    }

    /**
     * @return the classes to export, null if the dialog was cancelled
     */
    @Override
    public ExportStatus open() {
        super.open();
        return result;
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    /**
     * @return the time limit of the decompilation of an item, in seconds; 0 for none
     */
    public int getItemTimeoutSec() {
        return itemTimeoutSec;
    }

    /**
     * @return the time limit of the whole decompilation, in seconds; 0 for none
     */
    public int getTotalTimeoutSec() {
        return totalTimeoutSec;
    }

    @Override
    protected void createContents(Composite parent) {
        // Two columns: a label or radio button on the left and its input on the right; rows meant
        // to be full width span both.
        parent.setLayout(new GridLayout(2, false));

        wAll = new Button(parent, SWT.RADIO);
        wAll.setText("All classes");
        wAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        wFilter = new Button(parent, SWT.RADIO);
        wFilter.setText("Classes whose name matches:");
        wFilterText = new Text(parent, SWT.BORDER);
        wFilterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The radio buttons and the text's enabled state start from the initial state. The filter
        // text is filled even under ALL, so switching to FILTER shows it.
        boolean filter = initialState.getState() == State.FILTER;
        wAll.setSelection(!filter);
        wFilter.setSelection(filter);
        wFilterText.setText(Strings.safe(initialState.getFilter()));
        wFilterText.setEnabled(filter);
        // Only wFilter needs a listener: SWT sends Selection to a radio button when it is
        // deselected as well as when it is selected, so choosing All also disables the text.
        wFilter.addListener(SWT.Selection, e -> wFilterText.setEnabled(wFilter.getSelection()));

        new Label(parent, SWT.NONE).setText("Output folder:");
        wDirectory = new Text(parent, SWT.BORDER);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // A width hint keeps the field from packing to the width of its initial text.
        data.widthHint = 400;
        wDirectory.setLayoutData(data);
        wDirectory.setText(Strings.safe(initialDirectory));

        wItemTimeout = createTimeout(parent, "Time limit per item (seconds, 0 for none):", initialItemTimeoutSec);
        wTotalTimeout = createTimeout(parent, "Total time limit (seconds, 0 for none):", initialTotalTimeoutSec);

        // The button row spans both columns; createButtons right-aligns its own composite inside
        // it.
        Composite buttons = new Composite(parent, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        buttons.setLayout(new GridLayout(1, false));
        createOkayCancelButtons(buttons);
    }

    private static Spinner createTimeout(Composite parent, String label, int value) {
        new Label(parent, SWT.NONE).setText(label);
        Spinner w = new Spinner(parent, SWT.BORDER);
        w.setMinimum(0);
        // The range is set before the value because a Spinner's default maximum is 100: a starting
        // limit of 300 seconds set first would have been cut to 100.
        w.setMaximum(Integer.MAX_VALUE);
        w.setSelection(value);
        w.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        return w;
    }

    @Override
    protected void onConfirm() {
        // All widgets are read before super.onConfirm closes the shell and disposes them.
        outputDirectory = wDirectory.getText();
        itemTimeoutSec = wItemTimeout.getSelection();
        totalTimeoutSec = wTotalTimeout.getSelection();
        // The filter text is taken as typed, with no check that it is a valid regular expression.
        result = wFilter.getSelection() ? new ExportStatus(State.FILTER, wFilterText.getText())
                : new ExportStatus(State.ALL, null);
        super.onConfirm();
    }
}
