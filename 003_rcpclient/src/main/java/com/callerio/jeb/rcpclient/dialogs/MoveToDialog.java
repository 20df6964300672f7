/*
 * Modal dialog that asks for a destination name to move an item to, and returns the typed text
 * from open(). Callers set the description and initial value before open(), because createContents
 * reads both fields while it builds the widgets. The destination text is copied in onConfirm,
 * before the base handling closes the dialog. When no confirm happens, input stays null and open()
 * returns null.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.ContentAssistedText;
import com.callerio.jeb.rcpclient.util.TextHistory;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MoveToDialog extends JebDialog {
	private static final ILogger logger = GlobalLog.getLogger(MoveToDialog.class);

	private TextHistory textHistory;
	private ContentAssistedText text;
	/**
	 * Result of open(); it is written only in onConfirm, so it stays null when the dialog closes
	 * any other way.
	 */
	private String input;
	private String description;
	/**
	 * Shown in both the read-only Item field and the editable Destination field; null leaves both
	 * fields empty.
	 */
	private String initialValue;
	protected Button btnOk;

	public MoveToDialog(Shell parent, TextHistory textHistory) {
		super(parent, "Move To", true, true);
		scrolledContainer = true;
		this.textHistory = textHistory;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}


	@Override
	public String open() {
		super.open();
		return input;
	}

	/**
	 * Creates the dialog's contents
	 * 
	 * @param parent the parent composite
	 */
	@Override
	public void createContents(Composite parent) {
		UIUtil.setStandardLayout(parent);

		Label hint = new Label(parent, SWT.WRAP);
		hint.setLayoutData(UIUtil.createGridDataFillHorizontally());
		// A null description falls back to built-in instructions on fully-qualified and
		// package-notation destinations.
		hint.setText((description != null) ? description : "Input the fully-qualified name of the destination (e.g. package, class, etc.)\nIf moving to a dalvik package, use the notation Lx/y/z/ to move to package x.y.z");

		ContentAssistedText itemText = new ContentAssistedText(parent, SWT.BORDER, "Item:", null, false);
		GridData griddata = UIUtil.createGridDataForText(itemText, 50, 0, false);
		griddata.grabExcessHorizontalSpace = true;
		griddata.horizontalAlignment = SWT.FILL;
		itemText.setLayoutData(griddata);
		// The Item field only shows the source name: it gets no history and cannot be edited.
		itemText.getWidget().setEditable(false);

		// Only the destination field is tied to the shared text history.
		text = new ContentAssistedText(parent, SWT.BORDER, "Destination:", textHistory, true);
		griddata = UIUtil.createGridDataForText(text, 50, 0, false);
		griddata.grabExcessHorizontalSpace = true;
		griddata.horizontalAlignment = SWT.FILL;
		text.setLayoutData(griddata);

		if(initialValue != null) {
			itemText.getWidget().setText(initialValue);
			text.getWidget().setText(initialValue);
			// Selecting the prefilled text lets the first keystroke replace it, while it can still
			// be edited in place.
			text.getWidget().selectAll();
		}
		text.getWidget().setFocus();

		UIUtil.disableTabOutput(text);

		Composite buttonRow = new Composite(parent, SWT.NONE);
		buttonRow.setLayout(new RowLayout(SWT.HORIZONTAL));
		createOkayCancelButtons(parent);
	}

	@Override
	protected void onConfirm() {
		// The field is confirmed and its text read before the base handling runs, because open()
		// returns input only after the shell has closed.
		text.confirm();
		input = text.getText();

		super.onConfirm();
	}
}
