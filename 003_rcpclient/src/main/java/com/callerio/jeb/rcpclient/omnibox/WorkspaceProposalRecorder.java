/*
 * Builds the completion proposals for an omnibox query by matching one star pattern against a
 * runtime project's units, bookmarks, unit comments, code strings, code items, optional addresses
 * and text document contents, and then against client action handlers. process() is the entry
 * point: it stamps the start time, runs processProject() when a project is set, and then runs the
 * handler pass when a client context exists. Every match goes through record(), which keeps it and
 * returns false once the time or count limit is hit; each pass then stops at once and passes false
 * up. Callers read getRecords(), isCapped() and isTimedOut() after process() returns.
 */
package com.callerio.jeb.rcpclient.omnibox;

import com.callerio.jeb.core.BookmarkManager;
import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.RuntimeProjectUtil;
import com.callerio.jeb.core.units.IAddressableUnit;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.UnitUtil;
import com.callerio.jeb.core.units.code.ICodeClass;
import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.ICodeString;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.android.IDexUnit;
import com.callerio.jeb.core.units.code.android.dex.IDexString;
import com.callerio.jeb.rcpclient.AllHandlers;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.rcpclient.parts.units.code.CodeFragmentUtil;
import com.callerio.jeb.util.base.StarMatcher;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Meant for one query: startTimeMs is only set by process(), and records is never cleared, so a
 * second process() call appends to the first call's results.
 */
class WorkspaceProposalRecorder {
	private static final ILogger logger = GlobalLog.getLogger(WorkspaceProposalRecorder.class);

	private String input;
	/**
	 * Because record() adds before checking, the list can reach this size but not pass it; with 0
	 * the first proposal is still kept.
	 */
	private int maxRecordCount;
	private boolean resultCapped;
	private StarMatcher matcher;

	private IRuntimeProject prj;
	private UnitContentsCache unitTextDocContentsCache;

	private long startTimeMs;
	/**
	 * A negative value turns off the time limit; only zero or more is checked.
	 */
	private long maxTimeMs;
	private boolean resultTimedOut;

	private List<ICompletionProposal> records = new ArrayList<>();
	/**
	 * The address pass in processProject() runs only when this is true.
	 */
	private boolean collectAddresses = false;

	public WorkspaceProposalRecorder(String input, int maxRecordCount, IRuntimeProject prj, UnitContentsCache unitTextDocContentsCache, long maxTimeMs) {
		this.input = input;
		this.maxRecordCount = maxRecordCount;
		this.matcher = new StarMatcher(input);
		this.prj = prj;
		this.unitTextDocContentsCache = unitTextDocContentsCache;
		this.maxTimeMs = maxTimeMs;
	}

	/**
	 * Appends first and checks afterwards, so the proposal that trips a limit stays in the list.
	 * The time check comes first, so when both limits are hit only resultTimedOut is set. For
	 * example, with maxTimeMs 500 and 520 ms gone since process() began, this returns false and
	 * sets resultTimedOut.
	 */
	private boolean record(ICompletionProposal proposal) {
		records.add(proposal);
		if(maxTimeMs >= 0 && (System.currentTimeMillis() - startTimeMs) >= maxTimeMs) {
			this.resultTimedOut = true;
			return false;
		}
		if(records.size() >= maxRecordCount) {
			this.resultCapped = true;
			return false;
		}
		return true;
	}

	public boolean isTimedOut() {
		return resultTimedOut;
	}

	public boolean isCapped() {
		return this.resultCapped;
	}

	/**
	 * Returns the internal list itself, so later calls on this object change what the caller
	 * holds.
	 */
	public List<ICompletionProposal> getRecords() {
		return records;
	}

	public boolean process() {
		startTimeMs = System.currentTimeMillis();
		// When prj is null the project passes are skipped and only handlers are searched.
		if(prj != null && !processProject())
			return false;

		// handlers
		if(RcpClientContext.getInstance() != null) {
			long startTime = System.currentTimeMillis();
			for(JebBaseHandler handler: AllHandlers.getInstance().getAll()) {
				if(!handler.canExecuteOnActivePart())
					continue;
				String name = handler.getActionName();
				// The pattern is matched against the prefixed, cleaned name, so "&Find..." is
				// tested as "Handler: Find".
				name = "Handler: " + name.replace("&", "").replace("...", "");
				if(!matcher.matches(name))
					continue;
				CP proposal = new CP(CP.EntryType.Handler, name, input);
				proposal.setObject(handler);
				if(handler.getImageDescriptor() != null)
					proposal.setImage(UIAssetManager.getInstance().getImage(handler.getImageDescriptor()));
				if(!record(proposal)) {
					logger.i("Search stopped after %d ms", System.currentTimeMillis() - startTime);
					return false;
				}
			}
			logger.i("Typical time to process/gather handlers: %d ms", System.currentTimeMillis() - startTime);
		}
		return true;
	}

	/**
	 * Runs the passes in a fixed order, and that order sets the order of proposals. Once one pass
	 * stops on a limit, the later passes add nothing.
	 */
	private boolean processProject() {
		// units
		List<IUnit> units = RuntimeProjectUtil.getAllUnits(prj);
		long startTime = System.currentTimeMillis();
		for(IUnit unit: units) {
			// A unit matches by either its display name or its real name, but the proposal always
			// shows the display name.
			if(!(matcher.matches(unit.getName()) || matcher.matches(unit.getRealName())))
				continue;
			String unitname = unit.getName();
			CP proposal = new CP(CP.EntryType.Unit, unitname, input);
			proposal.setUnit(unit);
			// The second argument is true only when the project holds two or more artifacts.
			String unitpath = UnitUtil.buildFullyQualifiedUnitPath(unit, prj.getArtifactCount() >= 2, ">");
			proposal.setMetainfo(unitpath);
			if(!record(proposal)) {
				logger.i("Search stopped after %d ms", System.currentTimeMillis() - startTime);
				return false;
			}
		}
		logger.i("Typical time to process/gather units: %d ms", System.currentTimeMillis() - startTime);

		// project-level bookmarks
		startTime = System.currentTimeMillis();
		for(BookmarkManager.Bookmark e: prj.getBookmarkManager().getAll()) {
			// The "Favorite: " prefix is part of the text the pattern is matched against.
			String line = "Favorite: " + e.getDescription();
			if(matcher.matches(line)) {
				// Truncation to 200 characters comes before the line breaks are folded, so
				// "a\r\nb" is shown as "a / b".
				String s = Strings.truncateWithSuffix(line, 200, "...");
				s = s.replace("\r\n", " / ").replace("\r", "").replace("\n", " / ");
				CP proposal = new CP(CP.EntryType.Comment, s, input);
				proposal.setImagePath("eclipse/comment_edit.png");
				proposal.setUnit(e.getUnit());
				proposal.setUnitAddress(e.getAddress());
				if(!record(proposal)) {
					logger.i("Search stopped after %d ms", System.currentTimeMillis() - startTime);
					return false;
				}
			}
		}
		logger.i("Typical time to process/gather favorites: %d ms", System.currentTimeMillis() - startTime);
		// comments
		startTime = System.currentTimeMillis();
		for(IUnit unit: units) {
			// Unprocessed or disposed units are skipped here and in every later pass.
			if(!unit.isProcessed() || unit.isDisposed())
				continue;
			if(unit instanceof IInteractiveUnit) {
				IInteractiveUnit interactiveUnit = (IInteractiveUnit)unit;
				// Each map key is used as the unit address the proposal points at.
				Map<String, String> comments = interactiveUnit.getFullComments();
				for(Map.Entry<String, String> e: comments.entrySet()) {
					String comment = e.getValue();
					if(matcher.matches(comment)) {
						String s = Strings.truncateWithSuffix(comment, 200, "...");
						s = s.replace("\r\n", " / ").replace("\r", "").replace("\n", " / ");

						CP proposal = new CP(CP.EntryType.Comment, s, input);
						proposal.setImagePath("eclipse/comment_edit.png");
						proposal.setUnit(unit);
						proposal.setUnitAddress(e.getKey());
						if(!record(proposal)) {
							logger.i("Search stopped after %d ms", System.currentTimeMillis() - startTime);
							return false;
						}
					}
				}
			}
		}
		logger.i("Typical time to process/gather comments: %d ms", System.currentTimeMillis() - startTime);

		// strings
		startTime = System.currentTimeMillis();
		for(IUnit unit: units) {
			if(!unit.isProcessed() || unit.isDisposed())
				continue;
			if(unit instanceof ICodeUnit) {
				ICodeUnit codeUnit = (ICodeUnit)unit;
				for(ICodeString e: codeUnit.getStrings()) {
					// A dex string is skipped only when its immediate-use hint is exactly FALSE; a
					// null hint keeps the string.
					boolean meta = e instanceof IDexString && Boolean.FALSE.equals(((IDexString)e).getHintUsedAsImmediate());
					if(meta) {
						continue;
					}

					String str = e.getValue();
					if(matcher.matches(str)) {
						String s = Strings.truncateWithSuffix(str, 200, "...");
						s = s.replace("\r\n", " / ").replace("\r", "").replace("\n", " / ");
						CP proposal = new CP(meta ? CP.EntryType.MetaString : CP.EntryType.String, s, input);
						proposal.setImagePath(meta ? "" : "eclipse/datasheet.gif");
						proposal.setUnit(unit);
						proposal.setObject(e);
						proposal.setUnitAddress(e.getAddress());
						if(!record(proposal)) {
							logger.i("Search stopped after %d ms", System.currentTimeMillis() - startTime);
							return false;
						}
					}
				}
			}
		}
		logger.i("Typical time to gather strings: %d ms", System.currentTimeMillis() - startTime);

		// code
		startTime = System.currentTimeMillis();
		for(IUnit unit: units) {
			if(!unit.isProcessed() || unit.isDisposed())
				continue;

			if(unit instanceof ICodeUnit) {
				ICodeUnit codeUnit = (ICodeUnit)unit;

				// The addresses of the items recorded, so that an item matching in both passes is
				// recorded once.
				Set<String> codeaddrset = new HashSet<>();
				// The name-only pass runs first, so items that match by short name come before
				// items that match only by full signature.
				for(boolean nameOnly: new boolean[] {true, false}) {
					// The class list is fetched again for each pass and shared below by the class
					// pass and the dex member passes.
					List<? extends ICodeClass> clist = codeUnit.getClasses();
					
					// class
					if(!gatherCodeItems(codeUnit, clist, CP.EntryType.Class, nameOnly, codeaddrset)) {
						logger.i("Search stopped after %d ms", System.currentTimeMillis() - startTime);
						return false;
					}
					// method
					if(unit instanceof INativeCodeUnit) {
						// Native units supply their methods directly, dex units through each class
						// below, and other code units get only the class pass.
						if(!gatherCodeItems(codeUnit, (List<? extends ICodeItem>)((INativeCodeUnit)codeUnit).getInternalMethods(), CP.EntryType.Method, nameOnly, codeaddrset)) {
							logger.i("Search stopped after %d ms", System.currentTimeMillis() - startTime);
							return false;
						}
					}
					else if(unit instanceof IDexUnit) {
						for(ICodeClass c: clist) { // class > field/method
							if(!gatherCodeItems(codeUnit, c.getMethods(), CP.EntryType.Method, nameOnly, codeaddrset)) {
								logger.i("Search stopped after %d ms", System.currentTimeMillis() - startTime);
								return false;
							}
							if(!gatherCodeItems(codeUnit, c.getFields(), CP.EntryType.Field, nameOnly, codeaddrset)) {
								logger.i("Search stopped after %d ms", System.currentTimeMillis() - startTime);
								return false;
							}
						}
					}
				}
			}
		}
		logger.i("Typical time to gather code components: %d ms", System.currentTimeMillis() - startTime);

		if(collectAddresses) {
			// addresses
			startTime = System.currentTimeMillis();
			for(IUnit unit: units) {
				if(!unit.isProcessed() || unit.isDisposed())
					continue;
				if(unit instanceof IAddressableUnit) {
					IAddressableUnit addressableUnit = (IAddressableUnit)unit;
					// The unit filters its own addresses with the pattern and returns at most
					// maxRecordCount of them per unit.
					List<String> adds = addressableUnit.getWellKnownAddresses(maxRecordCount, address -> matcher.matches(address));
					for(String addr: adds) {
						// unit address
						CP proposal = new CP(CP.EntryType.Address, addr, input);
						proposal.setImagePath("eclipse/forward_nav.png");
						proposal.setUnit(unit);
						proposal.setUnitAddress(addr);
						if(!record(proposal)) {
							logger.i("Search stopped after %d ms", System.currentTimeMillis() - startTime);
							return false;
						}
					}
				}
			}
			logger.i("Typical time to gather addresses: %d ms", System.currentTimeMillis() - startTime);
		}

		// Text document contents
		if(unitTextDocContentsCache != null) {
			startTime = System.currentTimeMillis();
			for(IUnit unit: units) {
				if(!unit.isProcessed() || unit.isDisposed())
					continue;
				if(unit instanceof ICodeUnit)
					continue;
				// Patterns of fewer than 5 search characters skip text contents for every unit,
				// which keeps short queries from scanning large buffers.
				if(matcher.getCharSearchLength() < 5)
					continue;  // input must be substantial enough
				// The cache must be filled before get() returns this unit's buffers.
				unitTextDocContentsCache.generate(unit);
				List<UnitContentsCache.TextBuffer> buflist = unitTextDocContentsCache.get(unit);
				for(UnitContentsCache.TextBuffer buf: buflist) {
					int fromIndex = 0;
					// Each buffer gives at most 10 proposals, even when the pattern matches more
					// often.
					for(int cnt = 0; cnt < 10; ++cnt) {  // at most 10 search results per buffer
						StarMatcher.Result res = matcher.find(buf.text, fromIndex);
						if(res == null)
							break;
						// Widens the match to the whole line that holds it. The line starts just
						// after the preceding '\n', or at the start of the text when there is none.
						// For example, text "ab\ncdXYef" with a match at 5 gives start 3.
						int start = buf.text.lastIndexOf('\n', res.charStartIndex);
						if(start == -1)
							start = 0;
						else
							start++;
						
						// The line ends at the next '\n', or at the end of the text when there is none.
						int end = buf.text.indexOf('\n', res.charEndIndex);
						if(end == -1)
							end = buf.text.length();
						String line = buf.text.substring(start, end);
						CP proposal = new CP(CP.EntryType.UnitTextDocument, line, input);
						proposal.setUnit(unit);

						// Uses the same path format as the unit pass, so text hits show where they
						// come from.
						String unitpath = UnitUtil.buildFullyQualifiedUnitPath(unit, prj.getArtifactCount() >= 2, ">");
						proposal.setMetainfo(unitpath);
						
						if(!record(proposal)) {
							logger.i("Search stopped after %d ms", System.currentTimeMillis() - startTime);
							return false;
						}
						// The next search starts where this match ends, so two matches on the same
						// line give two identical line proposals.
						fromIndex = res.charEndIndex;
					}
				}
			}
			logger.i("Typical time to process/gather text document units: %d ms", System.currentTimeMillis() - startTime);
		}

		return true;
	}

	/**
	 * For each internal item, tries up to two targets: the name pass uses getName() and then
	 * getName(false), and the signature pass uses getSignature() and then getSignature(false). A
	 * first-target match shows the full signature, and a second-target match shows
	 * getSignature(false). Returns false only when record() asks to stop.
	 */
	private boolean gatherCodeItems(ICodeUnit u, List<? extends ICodeItem> elts, CP.EntryType entryType, boolean nameOnly, Set<String> codeaddrset) {
		for(ICodeItem e: elts) {
			if(!e.isInternal())
				continue;
			String sig = e.getSignature();
			String sig0 = e.getSignature(false);
			
			String target = nameOnly ? e.getName() : sig;
			String target1 = null;
			String repl = sig;
			
			while(true) {
				// A null address set turns off de-duplication; otherwise an item already recorded,
				// in either pass, is not recorded again.
				if(matcher.matches(target) && (codeaddrset == null || !codeaddrset.contains(e.getAddress()))) {
					CP proposal = new CP(entryType, repl, input);
					
					// Only the first element of the pair returned by CodeFragmentUtil is used, as
					// the icon path.
					proposal.setImagePath(CodeFragmentUtil.getCodeNodeIcon(e, u).getFirst());
					
					proposal.setUnit(u);
					String addr = e.getAddress();
					// The address is stored before recording, so the alternate target and the
					// later signature pass skip this item.
					if(codeaddrset != null)
						codeaddrset.add(addr);
					proposal.setUnitAddress(addr);
					if(!record(proposal))
						return false;
				}

				// try once more with the alternate name or signature, if it differs
				if(target1 != null)
					break;
				// The second try happens only when the alternate form is non-null and differs; if
				// getName() and getName(false) are both "a", the loop ends after one try.
				target1 = nameOnly ? e.getName(false) : e.getSignature(false);
				if(target1 == null || target1.equals(target))
					break;
				target = target1;
				repl = sig0;
			}
		}
		return true;
	}
}
