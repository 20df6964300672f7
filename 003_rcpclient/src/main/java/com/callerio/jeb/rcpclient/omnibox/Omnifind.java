/*
 * Provides the omnibox, a search field that shows a gray hint when empty and unfocused, and offers
 * workspace-wide completion proposals as the user types. Each computation builds a
 * WorkspaceProposalRecorder over the main project, bounded by maxRecordCount and searchTimeOutMs,
 * and puts the proposal count in the assistant's status line. The inner CAProcessor caches results
 * per input string, and changing either limit or calling clearCache drops that cache. Applying a
 * CP proposal either navigates to its unit address or runs its handler, and Escape gives focus
 * back to a workbench part.
 */
package com.callerio.jeb.rcpclient.omnibox;

import com.callerio.jeb.client.Licensing;
import com.callerio.jeb.core.EnginesContextUtil;
import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.JebCoreService;
import com.callerio.jeb.core.units.UnitUtil;
import com.callerio.jeb.rcpclient.AllHandlers;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.extensions.binding.ActionEx;
import com.callerio.jeb.rcpclient.extensions.controls.ContentAssistedText2;
import com.callerio.jeb.rcpclient.extensions.controls.autocomplete2.AbstractCAProcessor;
import com.callerio.jeb.rcpclient.extensions.controls.autocomplete2.AbstractCL;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.rcpclient.handlers.edition.EditOmniboxFocusHandler;
import com.callerio.jeb.rcpclient.parts.AddressNavigator;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.util.format.PluralFormatter;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Composite holding one ContentAssistedText2 in a FillLayout; its preferred width comes from the
 * measured font, not from the text.
 */
public class Omnifind extends Composite {
    private static final ILogger logger = GlobalLog.getLogger(Omnifind.class);

    /**
     * Upper bound on proposals gathered per query; when it is reached, the status line ends with
     * "(capped)".
     */
    public static final int DEFAULT_MAX_RECORD_COUNT = 200;
    /**
     * Time budget for each proposal search; running over it adds "(timed-out 300ms)" to the status
     * line at the default value.
     */
    public static final int DEFAULT_SEARCH_TIME_OUT_MS = 300;

    /**
     * Ideal display width, in characters, used when drawing this ContentAssistedText
     * control inside of a layout manager.
     */
    private static final int wantedCharLength = 60;

    private RcpClientContext ctx;
    private ContentAssistedText2 box;

    private CAProcessor caProcessor; // used by the main omnibox

    public int maxRecordCount = DEFAULT_MAX_RECORD_COUNT;

    public int searchTimeOutMs = DEFAULT_SEARCH_TIME_OUT_MS;

    /**
     * True while bgmode's gray hint is in the field, so the focus handlers can tell it apart from
     * a real query.
     */
    private boolean showingGenericText;

    /**
     * The constructor replaces this with 60 average character widths of the box font.
     */
    private int idealWidth = 50; // starting width (used with FillLayout)

    public Omnifind(Composite parent, int style, RcpClientContext ctx) {
        // The caller's style goes to the inner text box, not to this composite.
        super(parent, SWT.NONE);

        this.ctx = ctx;

        this.setLayout(new FillLayout());

        this.box = new ContentAssistedText2(this, style, null, null, false);
        this.box.setPureSearch(true);

        StyledText wtext = this.box.getWidget();
        // Starts in hint mode, so the field shows its hint before it first gets focus.
        bgmode(wtext);
        wtext.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Focus moving to the proposal popup leaves the field alone; otherwise an empty
                // query would be replaced by the hint text.
                if(box.isShowingProposals()) {
                    return;
                }
                // An empty field goes back to the hint; a real query is kept, with the caret moved
                // to the start.
                if(wtext.getText().isEmpty()) {
                    bgmode(wtext);
                }
                else {
                    wtext.setSelection(0, 0);
                    showingGenericText = false;
                }
            }

            @Override
            public void focusGained(FocusEvent e) {
                if(box.isShowingProposals()) {
                    return;
                }
                // Clearing the hint and restoring the default colors (null) leaves an empty field;
                // an existing query is instead fully selected, so typing replaces it.
                if(showingGenericText) {
                    wtext.setText("");
                    wtext.setForeground(null);
                    wtext.setSelectionForeground(null);
                    showingGenericText = false;
                }
                else {
                    wtext.selectAll();
                }
            }
        });
        wtext.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {
                // While proposals are open, Return and Tab-next traversal is cancelled, so those
                // keys neither move focus out of the field nor close an enclosing dialog.
                if(box.isShowingProposals()) {
                    if(e.detail == SWT.TRAVERSE_RETURN) {
                        e.doit = false; // prevent ENTER from closing the dialog
                    }
                    else if(e.detail == SWT.TRAVERSE_TAB_NEXT) {
                        e.doit = false;
                    }
                    return;
                }
                // With no popup open, Escape focuses the active part, or else the most recently
                // focused of all parts; with no part manager or no part, nothing happens.
                if(e.detail == SWT.TRAVERSE_ESCAPE && ctx != null) {
                    PartManager pman = ctx.getPartManager();
                    if(pman != null) {
                        IMPart part = pman.getActivePart();
                        if(part == null) {
                            part = pman.getMostRecentlyFocused(pman.getAllParts());
                        }
                        if(part != null) {
                            pman.focus(part);
                        }
                    }
                }
            }
        });

        // The GC is created only to read font metrics and is disposed in the finally block,
        // because SWT graphics contexts hold native resources.
        GC gc = new GC(this.box);
        try {
            gc.setFont(this.box.getFont());
            FontMetrics fm = gc.getFontMetrics();
            // For example, an average character width of 7.5 pixels gives 60 * 7.5 = 450 pixels.
            this.idealWidth = (int)(wantedCharLength * fm.getAverageCharacterWidth());
        }
        finally {
            gc.dispose();
        }

        // setup auto-completion
        this.caProcessor = new CAProcessor(true);

        ContentAssistant ca = this.box.getContentAssistant();
        ca.addContentAssistProcessor(this.caProcessor, IDocument.DEFAULT_CONTENT_TYPE);

        ca.addCompletionListener(new AbstractCL() {
            @Override
            public void applied(ICompletionProposal proposal) {
                // Only CP proposals carry a unit or object to act on; other proposals, and every
                // proposal when ctx is null, get no further action here.
                if(proposal instanceof CP) {
                    CP p = (CP)proposal;
                    if(ctx != null) {
                        // Navigation needs a unit that is neither disposed nor unprocessed; the
                        // address from determineUnitAddress may be null and goes through
                        // Strings.safe first.
                        if(p.unit != null && !p.unit.isDisposed() && p.unit.isProcessed()) {
                            try {
                                String addr = p.determineUnitAddress();
                                AddressNavigator nav = new AddressNavigator(ctx, p.unit);

                                nav.navigate(Strings.safe(addr));
                            }
                            catch(Exception ex) {
                                // Debug builds rethrow; other builds report the exception to the
                                // error handler with the unit path as details.
                                if(Licensing.isDebugBuild()) {
                                    throw ex;
                                }
                                // Stays "?" if building the unit path fails too.
                                String details = "?";
                                try {
                                    details = Strings.ff("unit-path= %s", UnitUtil.buildFullyQualifiedUnitPath(p.unit));
                                }
                                catch(Exception e) {
                                    // ignore
                                }
                                RcpClientContext.getInstance()
                                        .getErrorHandler()
                                        .processThrowable(ex, false, false, false, details, null, null);
                            }
                        }
                        else if(p.object instanceof JebBaseHandler) {
                            // Reached when the unit is absent, disposed or unprocessed; a handler
                            // object is then run directly.
                            JebBaseHandler h = (JebBaseHandler)p.object;
                            h.run();
                        }
                    }
                }
            }
        });
    }

    /**
     * Puts the gray hint into the field, naming the first extra accelerator of the omnibox focus
     * handler when there is one; any failure in that lookup keeps the plain "Omnibox ..." text.
     */
    private void bgmode(StyledText wtext) {
        String text = "Omnibox ...";
        try {
            List<Integer> list = AllHandlers.getInstance().get(EditOmniboxFocusHandler.class).getExtraAccelerators();
            if(list != null && !list.isEmpty()) {
                int keycode = list.get(0);
                String acc = ActionEx.getAcceleratorAsString(keycode);
                text = Strings.ff("Omnibox (%s) ...", acc);
            }
        }
        catch(Exception e) {
            // ignore
        }
        wtext.setText(text);
        wtext.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
        wtext.setSelectionForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
        // Marks the text as the hint, so the next focus gain clears it.
        showingGenericText = true;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Point pt = super.computeSize(wHint, hHint, changed);
        // Only when the width is unconstrained is it replaced by the measured ideal width.
        if(wHint == SWT.DEFAULT) {
            // returns the ideal width for this ContentAssistedText inside of
            // a layout manager that calls this method
            pt.x = this.idealWidth;
        }
        return pt;
    }

    @Override
    public boolean isFocusControl() {
        // Focus lives in the inner text widget, so the composite reports that widget's focus
        // state.
        return box.isFocusControl();
    }

    /**
     * Returns null when there is no default engines context; the recorder is then built with a
     * null project.
     */
    public IRuntimeProject getProject() {
        IEnginesContext engctx = JebCoreService.getDefaultEnginesContext();
        if(engctx == null) {
            return null;
        }
        return EnginesContextUtil.getMainProject(engctx);
    }

    /////////////////// CA Processor /////////////////////////////

    private class CAProcessor extends AbstractCAProcessor {
        // if true, will cache the completion results list, unless the input string changes
        private boolean enableProposalsCaching;

        // temporary cache variables
        private String input0;
        /**
         * The last input and its proposals; they are reused only while the document text equals
         * input0.
         */
        private ICompletionProposal[] results0;

        /**
         * Null means the text-document search phase is off; when set, the same instance is passed
         * to every WorkspaceProposalRecorder.
         */
        private UnitContentsCache unitTextDocContentsCache = null;

        CAProcessor(boolean enableProposalsCaching) {
            this.enableProposalsCaching = enableProposalsCaching;
        }

        /**
         * Needed whenever something other than the input changes, since the proposal cache is
         * keyed only by input text.
         */
        public void resetCaches() {
            /* clear the cache */
            input0 = null;
            results0 = null;

            /* unit text doc cache (can be null if currently disabled) */
            clearTextDocSearchCache();
        }

        /**
         * Every path ends with a status message and a stored array; on an exception the result is
         * empty and the status reads "An error occurred".
         */
        @Override
        public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
            List<ICompletionProposal> r;
            String statusMessage;

            String input = null;
            try {
                // retrieve the user input
                input = viewer.getDocument().get();

                // optimize: if the input string has not changed, reuse the last results list
                if(this.enableProposalsCaching && this.input0 != null && this.input0.equals(input)
                        && this.results0 != null) {
                    // The same text as last time returns the very same array without searching
                    // again.
                    return this.results0;
                }

                // reset the cache pre-emptively in case the lookup fails
                this.input0 = null;
                this.results0 = null;

                // retrieve the current project
                IRuntimeProject prj = getProject();

                WorkspaceProposalRecorder recorder =
                        new WorkspaceProposalRecorder(input, maxRecordCount, prj, unitTextDocContentsCache,
                                searchTimeOutMs);

                // False when the search stopped early, by timing out or by reaching
                // maxRecordCount.
                boolean recordedAll = recorder.process();

                r = recorder.getRecords();

                // create statistics message
                int cnt = r.size();
                statusMessage =
                        Strings.ff("%d %s", cnt, PluralFormatter.count(cnt, "entry", "entries"));
                if(!recordedAll) {
                    // An early stop that is not a time-out is reported as the record cap being
                    // hit.
                    if(recorder.isTimedOut()) {
                        statusMessage +=
                                Strings.ff(" (timed-out %dms)", searchTimeOutMs);
                    }
                    else {
                        statusMessage += " (capped)";
                    }
                }
            }
            catch(Exception e) {
                // The error is reported silently and logged, and the method still returns normally
                // with no proposals.
                RcpClientContext.getInstance().getErrorHandler().processThrowableSilent(e);
                logger.error("An error occurred when retrieving the completion proposals");
                logger.catchingSilent(e);
                r = new ArrayList<>();
                statusMessage = "An error occurred";
            }

            // update the UI, if possible
            try {
                // Updating the status line is best effort; a failure here does not discard the
                // proposals.
                box.getContentAssistant().setStatusMessage(statusMessage);
            }
            catch(Exception e) {
                // ignore
            }

            // update cache, if used
            this.input0 = input;
            // Also stored after an error, so the same input returns the empty array until the text
            // changes or the caches are reset.
            this.results0 = r.toArray(new ICompletionProposal[r.size()]);
            return this.results0;
        }

        // Additional search phase inspecting unit textual documents.

        public void clearTextDocSearchCache() {
            if(this.unitTextDocContentsCache != null) {
                this.unitTextDocContentsCache.clear();
            }
        }

        public boolean isTextDocSearchEnabled() {
            return this.unitTextDocContentsCache != null;
        }

        /**
         * Enabling keeps an existing cache; disabling clears it and drops it, which turns the
         * phase off through isTextDocSearchEnabled's null check.
         */
        public void setTextDocSearchEnabled(boolean enabled) {
            if(enabled) {
                if(this.unitTextDocContentsCache == null) {
                    this.unitTextDocContentsCache = new UnitContentsCache();
                }
            }
            else {
                if(this.unitTextDocContentsCache != null) {
                    this.unitTextDocContentsCache.clear();
                    this.unitTextDocContentsCache = null;
                }
            }
        }
    }

    /////////////////// External Notifications ///////////////////////

    public void clearCache() {
        if(this.caProcessor != null) {
            this.caProcessor.resetCaches();
        }
    }

    public void setMaxRecordCount(int maxRecordCount) {
        this.maxRecordCount = maxRecordCount;
        // Cached results were gathered under the old limit, so they are dropped.
        this.clearCache();
    }

    public int getMaxRecordCount() {
        return this.maxRecordCount;
    }

    public void setSearchTimeOutMs(int searchTimeOutMs) {
        this.searchTimeOutMs = searchTimeOutMs;
        // Likewise, results cut short by the old time-out must not be reused.
        this.clearCache();
    }

    public int getSearchTimeOutMs() {
        return this.searchTimeOutMs;
    }

    // Additional search phase inspecting unit textual documents.

    public void clearTextDocSearchCache() {
        if(this.caProcessor != null) {
            this.caProcessor.clearTextDocSearchCache();
        }
    }

    public void setTextDocSearchEnabled(boolean enabled) {
        if(this.caProcessor != null) {
            this.caProcessor.setTextDocSearchEnabled(enabled);
        }
    }

    public boolean isTextDocSearchEnabled() {
        return this.caProcessor != null && this.caProcessor.isTextDocSearchEnabled();
    }

}
