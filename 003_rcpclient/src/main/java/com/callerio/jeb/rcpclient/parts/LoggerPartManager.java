/*
 * Shows the client's log document in a read-only viewer with a level-selection toolbar, a context
 * menu and find support. Lines that start with a bracketed level letter are colored by level when
 * colorization is enabled. The viewer follows new text to the end unless the user has scrolled up
 * or a find is in progress; lockScrolling, finddlg and the finder manager are the shared state
 * that decides this. verifyOperation and doOperation expose copy, select-all, clear, find and
 * find-next.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.client.S;
import com.callerio.jeb.client.api.IOperable;
import com.callerio.jeb.client.api.OperationRequest;
import com.callerio.jeb.core.output.ItemClassIdentifiers;
import com.callerio.jeb.core.output.text.StyleInfo;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.rcpclient.dialogs.FindTextDialog;
import com.callerio.jeb.rcpclient.extensions.SwtRegistry;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.extensions.search.FinderManager;
import com.callerio.jeb.rcpclient.extensions.search.SimpleTextFindResults;
import com.callerio.jeb.rcpclient.extensions.search.StyledTextFindImpl;
import com.callerio.jeb.rcpclient.handlers.edition.EditClearHandler;
import com.callerio.jeb.rcpclient.handlers.edition.EditCopyHandler;
import com.callerio.jeb.rcpclient.handlers.edition.EditFindHandler;
import com.callerio.jeb.rcpclient.handlers.edition.EditFindnextHandler;
import com.callerio.jeb.rcpclient.handlers.edition.EditSelectAllHandler;
import com.callerio.jeb.rcpclient.operations.ContextMenu;
import com.callerio.jeb.rcpclient.operations.IContextMenu;
import com.callerio.jeb.rcpclient.util.TextHistory;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.List;
import java.util.function.IntConsumer;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Manager for the corresponding quickview.
 */
public class LoggerPartManager extends AbstractPartManager implements IOperable, IContextMenu {

	private static final ILogger logger = GlobalLog.getLogger(LoggerPartManager.class);

	private SourceViewer viewer;
	private ToolBar toolbar;
	private StyledTextFindImpl finder;
	private FinderManager<SimpleTextFindResults> findman;
	/**
	 * Non-null only while the find dialog's open call is running; the text listener reads it to
	 * decide whether to auto-scroll.
	 */
	private FindTextDialog finddlg = null;
	/**
	 * True when the user has scrolled away from the last line; it suppresses auto-scroll on new
	 * text.
	 */
	private boolean lockScrolling;
	/**
	 * Read on every line paint, so changing it affects the next repaint without reinstalling the
	 * listener.
	 */
	private boolean colorize = true;

	public LoggerPartManager(RcpClientContext clientContext) {
		super(clientContext);
	}

	@Override
	public boolean createView(Composite parent, IMPart part) {
		this.part = part;
		FormLayout layout = new FormLayout();
		parent.setLayout(layout);

		// Part #1, the area where the logging text appears
		int sflags = UIUtil.determineIdealScrollbarFlags(true, true);
		viewer = new SourceViewer(parent, null, sflags);
		final StyledText w = viewer.getTextWidget();

		UIUtil.addTextScrolledListener(w, new IntConsumer() {
			@Override
			public void accept(int currentTopIndex) {
				LoggerPartManager.this.lockScrolling = viewer.getBottomIndex() < w.getLineCount() - 1;
			}

		});

		w.addLineStyleListener(new LineStyleListener() {
			@Override
			public void lineGetStyle(LineStyleEvent event) {
				if(!colorize) {
					return;
				}
				String line = event.lineText;
				// Only lines shaped like "[x]..." qualify, with a single character between
				// brackets at positions 0 and 2; shorter lines are skipped before charAt can fail.
				if(line.length() < 3 || line.charAt(0) != '[' || line.charAt(2) != ']') {
					return;
				}
				char ch = line.charAt(1);
				// A negative result means the letter is not a known level prefix, so the line is
				// left unstyled.
				int level = GlobalLog.getLevelFromPrefixLetter(ch);
				if(level < 0) {
					return;
				}
				ItemClassIdentifiers cid = null;
				if(level == GlobalLog.LEVEL_WARN) {
					cid = ItemClassIdentifiers.INFO_WARNING;
				}
				else if(level == GlobalLog.LEVEL_ERROR) {
					cid = ItemClassIdentifiers.INFO_ERROR;
				}
				else if(level == GlobalLog.LEVEL_CATASTROPHIC) {
					cid = ItemClassIdentifiers.INFO_DANGEROUS;
				}
				else if(level >= GlobalLog.LEVEL_TRACE && level <= GlobalLog.LEVEL_DEBUG) {
					cid = ItemClassIdentifiers.INFO_USELESS;
				}
				if(cid == null) {
					return;
				}
				StyleInfo si = context.getStyleManager().getStyle(cid);
				if(si == null) {
					return;
				}
				Color fg = SwtRegistry.getInstance().getColor(si.getForegroundColor());
				// One range spans the whole line and sets only the foreground; the null background
				// keeps the widget's own.
				StyleRange sr = new StyleRange(event.lineOffset, line.length(), fg, null);
				event.styles = new StyleRange[] { sr };
			}
		});

		// Stylized text widget

		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		formData.left = new FormAttachment(0, 0);
		formData.bottom = new FormAttachment(100, 0);
		formData.right = new FormAttachment(100, 0);
		w.setLayoutData(formData);

		// display the log document
		viewer.setDocument(context.getLogDocument());

		// Auto-scroll to end of text
		viewer.setTopIndex(w.getLineCount());

		// no modification allowed
		viewer.setEditable(false);

		// Support for scrolling and find
		UIUtil.addScrollingSupport(w, true, true);
		finder = new StyledTextFindImpl(viewer.getTextWidget());
		findman = new FinderManager<>(finder, context);

		// Unique #1 - Assign this widget a special background color and register
		// it for fonts.
		final Control ctl = viewer.getControl();
		ctl.setBackground(UIAssetManager.getInstance().getSystemColor(SWT.COLOR_TEXT_DISABLED_BACKGROUND));
		context.getFontManager().registerWidget(ctl);

		// auto-scroll on new text
		viewer.addTextListener(new ITextListener() {
			@Override
			public void textChanged(TextEvent e) {
				// skip when the user scrolled up or a search is in progress
				if(!lockScrolling && (finddlg == null || findman.isEndOfSearch())) {
					// Synchronizes on the same monitor as clearView, so scrolling and clearing do
					// not interleave.
					synchronized(LoggerPartManager.this) {
						viewer.setTopIndex(w.getLineCount());
					}
				}
			}
		});

		// Part #2, a toolbar
		toolbar = new ToolBar(parent, SWT.WRAP | SWT.HORIZONTAL);
		// Raises the toolbar above the text control in z-order, because both are attached to the
		// same top edge and overlap.
		toolbar.moveAbove(ctl);
		formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		// Pins the toolbar to the top-right corner, 20 pixels in from the right edge.
		formData.right = new FormAttachment(100, -20);
		toolbar.setLayoutData(formData);

		colorize = context.getPropertyManager().getBoolean(".ui.logger.Colorize");

		// a combobox for setting the log level
		ToolItem item = new ToolItem(toolbar, 0);
		item.setText("Level:");
		final List<String> levelNames = GlobalLog.LEVEL_NAMES;

		// Falls back to the first entry when the level is not positive, has no name, or its name
		// is not in LEVEL_NAMES.
		int idx0 = 0;
		int level = context.getLogLevel();
		if(level > 0) {
			String name = GlobalLog.levelToString(level);
			if(name != null) {
				idx0 = levelNames.indexOf(name);
				if(idx0 < 0) {
					idx0 = 0;
				}
			}
		}

		final Combo wLevel = UIUtil.addComboboxForToolbar(toolbar, levelNames, idx0);
		wLevel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int idx = wLevel.getSelectionIndex();
				// A selection index of -1, meaning nothing is selected, or an out-of-range index
				// is ignored.
				if(idx < 0 || idx >= levelNames.size()) {
					return;
				}
				String name = levelNames.get(idx);
				int level = GlobalLog.parseLevel(name);
				if(level < 0) {
					return;
				}
				// Persists the chosen level and also applies it globally, so the change takes
				// effect at once and is stored.
				context.getPropertyManager().setInteger(".LogLevel", level);
				GlobalLog.setGlobalLevel(level);
			}
		});

		// context menu
		new ContextMenu(viewer.getControl()).addContextMenu(this);
		return true;
	}

	@Override
	public void fillContextMenu(IMenuManager menuMgr) {
		menuMgr.add(new EditCopyHandler());
		menuMgr.add(new EditSelectAllHandler());
		menuMgr.add(new Separator());
		menuMgr.add(new EditFindHandler());
		menuMgr.add(new EditFindnextHandler());
		menuMgr.add(new Separator());
		menuMgr.add(new EditClearHandler());
	}

	@Override
	public void onFocus() {
		// focus: Activity and Widget.
		context.getPartManager().onFocus(part);
		viewer.getControl().setFocus();
	}

	public void clearView() {
		synchronized(this) {
			// Empties the document that createView took from context.getLogDocument(), rather than
			// only the widget text.
			viewer.getDocument().set("");
		}
	}

	@Override
	public boolean verifyOperation(final OperationRequest req) {
		// CLEAR and FIND are always enabled; FIND_NEXT needs a ready finder; any other operation
		// is refused.
		switch(req.getOperation()) {
		case COPY: {
			return viewer.canDoOperation(ITextOperationTarget.COPY);
		}
		case SELECT_ALL: {
			return viewer.canDoOperation(ITextOperationTarget.SELECT_ALL);
		}
		case CLEAR: {
			return true;
		}
		case FIND: {
			return true;
		}
		case FIND_NEXT: {
			return findman.isReady();
		}
		}
		return false;
	}

	@Override
	public boolean doOperation(final OperationRequest req) {
		switch(req.getOperation()) {
		case COPY: {
			viewer.doOperation(ITextOperationTarget.COPY);
			return true;
		}
		case SELECT_ALL: {
			viewer.doOperation(ITextOperationTarget.SELECT_ALL);
			return true;
		}
		case CLEAR: {
			clearView();
			return true;
		}
		case FIND: {
			TextHistory history = RcpClientContext.getStandardFindTextHistory(context);
			String selectedText = viewer.getTextWidget().getSelectionText();
			// Prefills the search string with the current selection, so the dialog opens searching
			// for the selected text.
			if(selectedText.length() > 0) {
				finder.getFindTextOptions(false).setSearchString(selectedText);
			}

			// open "find" dialog
			finddlg = new FindTextDialog(viewer.getControl().getShell(), findman, history, true, null, S.s(764));
			try {
				finddlg.open();
			}
			finally {
				// The finally block resets finddlg even if open throws, so auto-scroll is never
				// left blocked by a stale dialog reference.
				finddlg = null;
			}
			return true;
		}
		case FIND_NEXT: {
			findman.search(null);
			return true;
		}
		}
		return false;
	}
}
