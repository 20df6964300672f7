/*
 * Shows an overrides view for one source item in a dialog that restores its size and position, and
 * reports through open() how it was closed. setSource must come before open(), since
 * createContents hands the stored source to the view as it builds it. The legacy button sets
 * RETCODE_OPEN_LEGACY_DIALOG before closing, Close leaves RETCODE_OKAY, and the help button shows
 * a message without closing.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.ShellWrapper;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.OverridesView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class OverridesDialog extends JebDialog {
	public static final int RETCODE_OKAY = 0;
	public static final int RETCODE_OPEN_LEGACY_DIALOG = 1;

	IRcpClientContext context;
	OverridesView v;
	IInteractiveUnit sourceUnit;
	ITextDocument sourceDoc;
	long sourceItemId;
	String sourceAddress;
	/**
	 * Stays RETCODE_OKAY unless the legacy button is pressed.
	 */
	int retcode = RETCODE_OKAY;

	public OverridesDialog(Shell parent, IRcpClientContext context) {
		super(parent, "Overrides", true, false);
		this.boundsRestorationType = ShellWrapper.BoundsRestorationType.SIZE_AND_POSITION;
		this.context = context;
	}

	@Override // call this method to enter the modal loop
	public Integer open() {
		super.open();
		return retcode;
	}

	public void setSource(IInteractiveUnit sourceUnit, ITextDocument sourceDoc, long sourceItemId, String sourceAddress) {
		this.sourceUnit = sourceUnit;
		this.sourceDoc = sourceDoc;
		this.sourceItemId = sourceItemId;
		this.sourceAddress = sourceAddress;
	}

	@Override
	protected void createContents(Composite parent) {
		UIUtil.setStandardLayout(parent, 1);

		// The view needs the concrete context class, so a context of any other type fails this
		// cast with a ClassCastException.
		v = new OverridesView(parent, (RcpClientContext)context);
		v.setLayoutData(UIUtil.createGridDataFill(true, true));
		v.setSource(sourceUnit, sourceDoc, sourceItemId, sourceAddress);

		createButtons(parent, new int[] { SWT.CANCEL, 268435456, 805306368 }, 0);

		v.setFocus();

		// Wrapping is skipped when no standard widget manager is set; otherwise the view is passed
		// along with the class's simple name.
		if(this.getStandardWidgetManager() != null) {
			this.getStandardWidgetManager().wrapWidget(v, this.getClass().getSimpleName());
		}
	}

	@Override
	protected String getButtonText(int btnId, String defaultBtnText) {
		if(btnId == SWT.CANCEL) {
			return "Close";
		}
		if(btnId == 805306368) {
			return "&Legacy Dialog ...";
		}
		return super.getButtonText(btnId, defaultBtnText);
	}

	@Override
	protected void onButtonClick(int buttonId) {
		if(buttonId == SWT.CANCEL) {
			shell.close();
		}
		else if(buttonId == 805306368) {
			retcode = RETCODE_OPEN_LEGACY_DIALOG;
			shell.close();
		}
		else if(buttonId == 268435456) {
			String msg = "Overrides.\n";
			UI.info(shell, "Help", msg);
		}
	}
}
