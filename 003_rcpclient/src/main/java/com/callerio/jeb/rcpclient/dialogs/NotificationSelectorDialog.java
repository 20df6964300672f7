/*
 * Lists every notification of every unit in the opened project, one table row each, and lets the
 * user navigate to a notification's address or rebuild the list. reload() fills the entries list
 * and the data frame in the same order, so a table row index is also an index into entries; nav()
 * and getSelectedEntry() both rely on this. open() reloads before the dialog shows and stores the
 * base open() result as the selected index. getSelectedEntry() then resolves that index, but only
 * after the shell has been disposed.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.client.S;
import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.RuntimeProjectUtil;
import com.callerio.jeb.core.units.IAddressableUnit;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.IUnitNotification;
import com.callerio.jeb.core.units.UnitUtil;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.actions.GraphicalActionExecutor;
import com.callerio.jeb.rcpclient.util.DataFrame;
import com.callerio.jeb.util.format.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class NotificationSelectorDialog extends DataFrameDialog {

	RcpClientContext context;
	/**
	 * Kept parallel to the data frame rows and replaced on each reload.
	 */
	List<Notification> entries;

	public NotificationSelectorDialog(Shell parent, RcpClientContext context) {
		super(parent, S.s(602), false, null);
		this.context = context;
	}

	@Override
	public Integer open() {
		this.reload();

		String msg = Strings.ff("Project Notifications:");
		this.setMessage(msg);

		selectedIndex = super.open();
		return selectedIndex;
	}

	/**
	 * Stays -1 until open() returns; any value outside the bounds of entries makes
	 * getSelectedEntry return null.
	 */
	private int selectedIndex = -1;

	public Notification getSelectedEntry() {
		// Throws while the shell is still alive, so callers must wait until open() has returned.
		if(!shell.isDisposed()) {
			throw new IllegalStateException("Shell be called only after the dialog was closed");
		}
		if(selectedIndex >= 0 && selectedIndex < entries.size()) {
			return entries.get(selectedIndex);
		}
		return null;
	}

	@Override
	protected void createButtons(Composite parent) {
		// OK is still passed as the default button id even though it is hidden right after.
		createButtons( //
				parent, //
				new int[] { SWT.OK, SWT.CANCEL, 805306368, 1073741824 }, //
				SWT.OK //
		);
		hideButton(SWT.OK); // we don't want to show the "Open" button in the lower-right corner (that could be confusing)
	}

	@Override
	protected String getButtonText(int btnId, String defaultBtnText) {
		if(btnId == SWT.CANCEL) {
			return "Close";
		}
		else if(btnId == 805306368) {
			return "Navigate";
		}
		else if(btnId == 1073741824) {
			return "Refresh";
		}
		return super.getButtonText(btnId, defaultBtnText);
	}

	@Override
	protected void onButtonClick(int buttonId) {
		// The OK button is hidden but still handled. It navigates and then goes through the default
		// handling. Button 805306368 navigates without it.
		if(buttonId == SWT.OK) {
			nav();
			super.onButtonClick(buttonId);
		}
		else if(buttonId == 805306368) {
			nav();
		}
		else if(buttonId == 1073741824) {
			// Entries are rebuilt first so that refresh redraws from the refilled frame.
			this.reload();
			this.refresh();
		}
		else {
			super.onButtonClick(buttonId);
		}
	}

	/**
	 * Returns false and does nothing when no valid row is selected; for example, a
	 * getSelectedRow() of -1 fails the first bound check.
	 */
	private boolean nav() {
		int index = getSelectedRow();
		if(index >= 0 && index < entries.size()) {
			return nav(entries.get(index));
		}
		return false;
	}

	private boolean nav(Notification entry) {
		// Passes on the gotoAddress result, which both button handlers ignore.
		return GraphicalActionExecutor.gotoAddress(context, entry.unit, entry.notification.getAddress());
	}

	private void reload() {
		// The six-column frame is created on the first load only; later reloads clear it, so the
		// dialog keeps the same frame object.
		DataFrame df = getDataFrame();
		if(df == null) {
			df = new DataFrame(
					S.s(785) /*path*/,
					S.s(779) /*type*/,
					S.s(268) /*desc*/,
					S.s(52) /*address*/,
					S.s(424) /*label*/,
					S.s(203) /*comment*/
					);
			setDataFrame(df);
		}
		else {
			df.clear();
		}

		// entries is replaced before any rows are added, and each entry adds exactly one row on
		// both the success path and the failure path.
		entries = getEntries();
		for(Notification n : entries) {
			String path = UnitUtil.buildFullyQualifiedUnitPath(n.unit);
			try {
				Object type = n.notification.getType();
				Object desc = n.notification.getDescription();
				String addr = null;
				String label = null;
				String comment = null;
				// Address, label and comment are read in their own try, so a failure there keeps
				// the type and description; any value not yet read stays null in the row.
				try {
					addr = n.notification.getAddress();
					// Label and comment are looked up only for units that support them; other
					// units leave those cells null.
					if(n.unit instanceof IAddressableUnit) {
						label = ((IAddressableUnit)n.unit).getAddressLabel(addr);
					}
					if(n.unit instanceof IInteractiveUnit) {
						comment = ((IInteractiveUnit)n.unit).getInlineComment(addr);
					}
				}
				catch(Exception ex) {
					context.getErrorHandler().processThrowableSilent(ex);
				}
				df.addRow( //
						path, // path
						type, // type
						desc, // desc
						addr, // address
						label, // label
						comment // comment
				);
			}
			catch(Exception ex) {
				context.getErrorHandler().processThrowableSilent(ex);
				// The row is still added, with its path alone, so rows stay in step with entries.
				df.addRow(path, null, null, null, null, null);
			}
		}
	}

	/**
	 * Pairs a notification with its owning unit, because navigation needs the unit while the
	 * notification supplies only the address.
	 */
	public static class Notification {
		public IUnit unit;
		public IUnitNotification notification;

		public Notification(IUnit unit, IUnitNotification notification) {
			this.unit = unit;
			this.notification = notification;
		}
	}

	/**
	 * With no project opened this returns an immutable empty list; otherwise the unit order from
	 * getAllUnits and the order of each manager's notifications fix the row order.
	 */
	List<Notification> getEntries() {
		IRuntimeProject prj = context.getOpenedProject();
		if(prj == null) {
			return Collections.emptyList();
		}

		List<Notification> entries = new ArrayList<>();
		for(IUnit unit : RuntimeProjectUtil.getAllUnits(prj)) {
			for(IUnitNotification n : unit.getNotificationManager().getNotifications()) {
				entries.add(new Notification(unit, n));
			}
		}
		return entries;
	}
}
