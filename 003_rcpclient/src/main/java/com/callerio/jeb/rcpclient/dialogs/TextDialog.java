/*
 * Builds a multi-line text box sized by the column and line counts and puts the given text in it.
 * The box is read-only, with only an OK button, when editing is off. Call the setters before
 * open(): createContents reads the flags and sizes only when the widgets are built. open() runs
 * the dialog and returns whatever onConfirm copied out of the box.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.rcpclient.extensions.UIUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a text, which the user may edit if allowed.
 */
public class TextDialog extends JebDialog {
    private String text;
    private boolean editable = true;
    private int columnCount = 80;
    private int lineCount = 20;
    private Text widgetText;
    private String result;

    /**
     * @param widgetName the name under which the dialog's bounds are kept, null for the default
     */
    public TextDialog(Shell parent, String caption, String text, String widgetName) {
        super(parent, caption, true, true, widgetName);
        this.text = text;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** The width of the text box, in characters. */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /** The height of the text box, in lines. */
    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    /**
     * @return the text as it is when the user presses OK, null if the dialog is closed otherwise
     */
    @Override
    public String open() {
        // Cleared before each run, so a cancel after an earlier OK does not return the old text.
        result = null;
        super.open();
        return result;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent);
        widgetText = UIUtil.createTextboxInGrid(parent,
                SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | (editable ? 0 : SWT.READ_ONLY), columnCount,
                lineCount, true, true);
        widgetText.setFont(UIUtil.getCodeFont());
        widgetText.setText(text);
        // A read-only text gives the user nothing to cancel, so only OK is offered.
        createButtons(parent, editable ? SWT.OK | SWT.CANCEL : SWT.OK, SWT.OK);
    }

    @Override
    protected void onConfirm() {
        result = widgetText.getText();
        super.onConfirm();
    }
}
