/*
 * Lists S7 blocks found in the memory of processes whose executable name starts with "s7" and ends
 * with ".exe", and lets the user save them. One block is saved as a raw .s7blk file and several as
 * a .s7zip archive. open() fills the table through reload() before the dialog is shown, and the
 * Refresh button repeats the search. The two Create Project buttons store the saved path and close
 * the dialog, so callers read getFilePath() and getSelectedEntry() after open() returns.
 */
package com.callerio.jeb.rcpclient.dialogs.other;

import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.DataFrameDialog;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.util.DataFrame;
import com.callerio.jeb.util.format.PluralFormatter;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.format.TimeFormatter;
import com.callerio.jeb.util.io.IO;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class S7BlkAcqDialog extends DataFrameDialog {
	private static final ILogger logger = GlobalLog.getLogger(S7BlkAcqDialog.class);

	private RcpClientContext context;
	/**
	 * Blocks behind the table rows, in the same order, so a row index is also an index into this
	 * list.
	 */
	private List<S7InternalBlock> entries;
	/**
	 * Set only by the two Create Project buttons; it stays null until one of them saves
	 * successfully.
	 */
	private String path;

	public S7BlkAcqDialog(Shell parent, RcpClientContext context) {
		super(parent, "S7 PLC Block Acquisition", true, null);
		this.context = context;
	}

	@Override
	public Integer open() {
		// The table must be filled before super.open() builds and shows the dialog.
		reload();
		String msg = Strings.ff("PLC block acquisition module for Simatic S7-300/400 CPUs.\n"
				+ "Open your Step7 editor, connect your PLC, and upload the blocks from the PLC CPU to this PG/PC (programming device).\n"
				+ "Then, refresh the view. S7 blocks will be searched for and can be acquired to create a new project.\n"
				+ "This acquisition module may find more blocks than shown in the Step7 interface (hidden blocks should be detected).\n"
				+ "You will find more help in the usage manual \"S7 PLC block decompiler extension for JEB\".\n");
		setMessage(msg);
		// The base open result is kept so getSelectedEntry can map it to an entry once the dialog
		// is gone.
		selectedIndex = super.open();
		return selectedIndex;
	}

	private int selectedIndex = -1;

	public String getSelectedEntry() {
		// Precondition: this may be called only once the shell is disposed; otherwise it throws
		// IllegalStateException.
		if(!shell.isDisposed()) {
			throw new IllegalStateException("Shell be called only after the dialog was closed");
		}
		// A negative or out-of-range value, such as the initial -1, gives null instead of an
		// exception.
		if(selectedIndex < 0 || selectedIndex >= entries.size()) {
			return null;
		}
		return entries.get(selectedIndex).getName();
	}

	public String getFilePath() {
		return path;
	}

	@Override
	protected void createButtons(Composite parent) {
		// The five large ids are custom buttons. getButtonText labels them and onButtonClick
		// dispatches on the same values, so all three places must change together.
		createButtons(parent, new int[] { SWT.OK, SWT.CANCEL, 805306368, 1073741824, 1342177280, 1610612736, 1879048192 },
				SWT.OK);
		// OK stays the default button but is not shown, so the dialog is left through Close or a
		// Create Project button.
		hideButton(SWT.OK);
	}

	@Override
	protected String getButtonText(int btnId, String defaultBtnText) {
		if(btnId == SWT.CANCEL) {
			return "Close";
		}
		if(btnId == 805306368) {
			return "Refresh";
		}
		if(btnId == 1073741824) {
			return "Download All";
		}
		if(btnId == 1342177280) {
			return "Download Selected";
		}
		if(btnId == 1610612736) {
			return "Create Project From All";
		}
		if(btnId == 1879048192) {
			return "Create Project From Selected";
		}
		return super.getButtonText(btnId, defaultBtnText);
	}

	@Override
	protected void onButtonClick(int buttonId) {
		if(buttonId == 805306368) {
			// Searches process memory again, then redraws the table from the rebuilt data frame.
			reload();
			refresh();
		}
		else if(buttonId == 1073741824) {
			download(null);
		}
		else if(buttonId == 1342177280) {
			download(getSelectedRows());
		}
		else if(buttonId == 1610612736) {
			// Only a successful download closes the dialog; on cancel or failure the path stays
			// null and the dialog stays open.
			path = download(null);
			if(path != null) {
				shell.close();
			}
		}
		else if(buttonId == 1879048192) {
			path = download(getSelectedRows());
			if(path != null) {
				shell.close();
			}
		}
		else {
			super.onButtonClick(buttonId);
		}
	}

	private static final String S7_FILE_EXT = ".s7blk";
	private static final String S7_ARCHIVE_EXT = ".s7zip";

	/**
	 * Saves the blocks at the given table row indices, or every entry when indices is null, and
	 * returns the chosen path. It returns null when nothing is selected, the file dialog is
	 * cancelled or writing fails. For example, three selected rows give the .s7zip extension and
	 * the default name "extracted.s7zip".
	 */
	private String download(List<Integer> indices) {
		List<S7InternalBlock> blocks;
		if(indices == null) {
			blocks = new ArrayList<>(entries);
		}
		else {
			blocks = new ArrayList<>(indices.size());
			for(int i : indices) {
				blocks.add(entries.get(i));
			}
		}
		if(blocks.isEmpty()) {
			return null;
		}
		int cnt = blocks.size();
		// A single block is written as is; two or more go into one archive.
		String ext = cnt == 1 ? S7_FILE_EXT : S7_ARCHIVE_EXT;

		FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
		dlg.setFilterExtensions(new String[] { "*" + ext });
		dlg.setFileName("extracted" + ext);
		String path = dlg.open();
		if(path == null) {
			return null;
		}

		if(cnt == 1) {
			File f = new File(path);
			try {
				IO.writeFile(f, blocks.get(0).data);
			}
			catch(IOException e) {
				logger.catching(e);
				UI.error(e.toString());
				return null;
			}
		}
		else {
			File folder = null;
			try {
				// Each block is first written to its own file, named after the block, in a
				// temporary folder. The finally block removes that folder whether or not
				// compression succeeds.
				folder = IO.createTempFolder(null);
				folder.deleteOnExit();
				// export blocks to temp folder
				for(S7InternalBlock blk : blocks) {
					File f = new File(folder, blk.getName() + S7_FILE_EXT);
					IO.writeFile(f, blk.data);
				}
				// compress the folder into the target archive
				IO.compressFolder(folder.getPath(), path);
			}
			catch(IOException e) {
				logger.catching(e);
				UI.error(e.toString());
				return null;
			}
			finally {
				if(folder != null) {
					IO.deleteDirectory(folder);
				}
			}
		}

		// The count is recorded only when a context was supplied to the constructor.
		if(cnt > 0 && context != null) {
			context.getTelemetry().record("s7_blocks_acquired", "block_count", "" + cnt);
		}
		UI.info(getShell(), "Success", Strings.ff("%d %s were collected.", cnt, PluralFormatter.countS(cnt, "block")));
		return path;
	}

	private void reload() {
		// An existing frame is cleared rather than replaced, so the view keeps the same object
		// across refreshes.
		DataFrame df = getDataFrame();
		if(df == null) {
			df = new DataFrame("Block", "Name", "Author", "Family", "Last mod", "Interface mod", "Language");
			setDataFrame(df);
		}
		else {
			df.clear();
		}
		// This is reset before searching so that a failed search leaves an empty table rather than
		// stale blocks.
		entries = new ArrayList<>();
		try {
			S7MemoryBlockFinder finder = new S7MemoryBlockFinder();
			if(finder.search()) {
				entries = new ArrayList<>(finder.getBlocks());
			}
		}
		catch(Exception ex) {
			logger.catching(ex);
			// On failure the cleared table stays empty and the error is only logged.
			return;
		}
		for(S7InternalBlock e : entries) {
			df.addRow(e.getName(), e.blockName, e.authorName, e.familyName,
					TimeFormatter.formatTimestampLocal(e.tsMod),
					TimeFormatter.formatTimestampLocal(e.tsInterfaceMod),
					e.getSourceLanguage());
		}
	}
}
