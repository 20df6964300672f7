/*
 * Builds a search panel that matches a wildcard pattern, through a StarMatcher, against every line
 * of the text documents in a project, in one unit, or in one document, lists the hits in a table
 * and shows the selected hit in a preview pane. Edits to the pattern, the case box or the scope
 * call search; the cap box does too when no search is running. search stops any running
 * SearchRoutine, clears the results, builds or reuses the cached SourceEntry list for the current
 * scope and starts a new background SearchRoutine. That routine reads each document in
 * anchor-based parts and posts each hit to the UI thread with asyncExec, which appends it to
 * results and to the table together, so a row index is a results index. The setSource methods drop
 * the cached entries, which disposes the documents the view fetched itself.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.RuntimeProjectUtil;
import com.callerio.jeb.core.output.IGenericDocument;
import com.callerio.jeb.core.output.IUnitDocumentPresentation;
import com.callerio.jeb.core.output.IUnitFormatter;
import com.callerio.jeb.core.output.text.ICoordinates;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.ITextDocumentPart;
import com.callerio.jeb.core.output.text.TextPartUtil;
import com.callerio.jeb.core.output.text.impl.Coordinates;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.UnitUtil;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.actions.GraphicalActionExecutor;
import com.callerio.jeb.rcpclient.extensions.UIRunnable;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.util.DataFrame;
import com.callerio.jeb.util.base.StarMatcher;
import com.callerio.jeb.util.concurrent.ActiveTask;
import com.callerio.jeb.util.format.PluralFormatter;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.JFaceTextUtil;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * The search thread reads sourceEntries, context, display and the volatile options directly.
 * Changes to results, the table and the info label are made in runnables passed to asyncExec, so
 * they run on the UI thread.
 */
public class QuickSearchView extends Composite {
    private static final ILogger logger = GlobalLog.getLogger(QuickSearchView.class);

    /**
     * Used as the initial cap, for setMaxResultsPerSearch(-1), and when the cap box holds text
     * that is not an integer.
     */
    public static final int DEFAULT_MAX_RESULTS_PER_SEARCH = 100;
    public static final boolean DEFAULT_REVERSE_SEARCH = false;
    public static final boolean DEFAULT_CASE_SENSITIVE = false;

    /**
     * May be null, and every use checks for it. Without it the preview uses the JFace text font,
     * scope 0 needs an explicit project, double-click navigation only logs a failure, and search
     * errors are dropped.
     */
    private RcpClientContext context;
    /**
     * When true, the scope radios and options fill the top row and the first scope is picked from
     * the sources. When false, the options sit after the search box and the scope is set to 0.
     */
    private boolean offerSearchScopes;
    /**
     * Kept so the search thread can post UI work through asyncExec.
     */
    private Display display;

    // search scope == 0
    private IRuntimeProject sourceProject;
    // search scope == 1
    private IUnit sourceUnit;
    // search scope == 2
    private ITextDocument sourceDoc;
    /**
     * Where the single-document scan starts; the scan wraps round the document back to this point.
     */
    private ICoordinates sourceDocCoord;

    // 0: project 1: unit/all docs 2: unit/single doc (given by coord)
    private int currentScopeId;

    /**
     * The three radios in scope order, so a radio's list index is its scope id. Null when scopes
     * are not offered.
     */
    private List<Button> wScopeRadios;
    private Button wCase;
    private Text wCap;
    private Text wTextSS;
    private StyledText wTextPreview;
    /**
     * Rows are appended in the same order as results, which is what lets the selection and
     * double-click handlers use a row index as a results index.
     */
    private DataFrameView dfvResult;
    private DataFrame dfResult;
    private Label wInfoLabel;

    /**
     * One document to scan, with its unit and the presentation label shown in the Document column.
     * fromCoord is set only for the scope-2 entry.
     */
    static class SourceEntry {
        IUnit unit;
        ITextDocument doc;
        ICoordinates fromCoord;
        String label;
        /**
         * discardSourceEntries skips disposing entries with this flag.
         */
        boolean doNotDispose; // for doc set explicitly

        public SourceEntry(IUnit unit, ITextDocument doc, String label) {
            this.unit = unit;
            this.doc = doc;
            this.label = label;
        }
    }

    /**
     * One hit: the coordinates of its first character, the column where it ends (used as the
     * selection end in the preview), and the address the document gives for those coordinates,
     * which may be null.
     */
    static class Result {
        SourceEntry entry;
        Coordinates coord;
        int end;
        String address;

        public Result(SourceEntry entry, Coordinates coord, int end, String address) {
            this.entry = entry;
            this.coord = coord;
            this.end = end;
            this.address = address;
        }

        /**
         * Hashes the same four fields that equals compares, so equal results get equal hash codes.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((address == null) ? 0 : address.hashCode());
            result = prime * result + ((coord == null) ? 0 : coord.hashCode());
            result = prime * result + end;
            result = prime * result + ((entry == null) ? 0 : entry.hashCode());
            return result;
        }

        /**
         * Value equality lets updatePreview skip re-rendering when the same hit is selected again.
         * SourceEntry does not override equals, so entries compare by identity.
         */
        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(obj == null) {
                return false;
            }
            if(getClass() != obj.getClass()) {
                return false;
            }
            Result other = (Result)obj;
            if(address == null) {
                if(other.address != null) {
                    return false;
                }
            }
            else if(!address.equals(other.address)) {
                return false;
            }
            if(coord == null) {
                if(other.coord != null) {
                    return false;
                }
            }
            else if(!coord.equals(other.coord)) {
                return false;
            }
            if(end != other.end) {
                return false;
            }
            if(entry == null) {
                if(other.entry != null) {
                    return false;
                }
            }
            else if(!entry.equals(other.entry)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Changed only on the UI thread, in step with the dfResult rows, and cleared at the start of
     * every search.
     */
    private List<Result> results = new ArrayList<>();
    /**
     * The hit now rendered in the preview, kept so that selecting it again does nothing.
     */
    private Result displayedResult = null; // can be null

    /**
     * Volatile because the search thread reads these while the UI thread changes them.
     * caseSensitive is read once when a routine starts; maxResultsPerSearch is read again at every
     * hit.
     */
    volatile boolean reverseSearch = DEFAULT_REVERSE_SEARCH;
    volatile boolean caseSensitive = DEFAULT_CASE_SENSITIVE;
    volatile int maxResultsPerSearch = DEFAULT_MAX_RESULTS_PER_SEARCH;
    private String searchString;
    /**
     * The running or most recent routine; stopSearch sets it back to null.
     */
    private SearchRoutine sr;

    // if doing search across units, the source list of all units' texts can be cached
    private List<SourceEntry> sourceEntries = null;
    /**
     * The scope the cached entries were built for, or -1 when there are none.
     * generateSourceEntries rebuilds the cache when this differs from the current scope.
     */
    private int scopeForCurrentEntries = -1;

    // --------------------------------------------------------------------------------------

    public QuickSearchView(Composite parent, RcpClientContext context, boolean offerSearchScopes) {
        super(parent, SWT.NONE);

        this.context = context;
        this.offerSearchScopes = offerSearchScopes;
        this.display = parent.getDisplay();

        Composite canvas = this;
        UIUtil.setStandardLayout(this, 1, 0, 0);

        Composite c0 = UIUtil.createCompositeGrid(canvas, SWT.NONE, 1, 9, 0);
        // With scopes, the top row holds the scope radios, the case box, the cap box and Refresh.
        // Without them, the same options follow the search box in the second row.
        if(offerSearchScopes) {
            // Reset before createScopeWidget, which chooses from the sources already set. At
            // construction there are none, so the choice is 0 when context is non-null and -1
            // otherwise.
            currentScopeId = -1;
            createScopeWidget(c0);
            createControlWidgets(c0);
            createRefreshWidget(c0);
        }
        else {
            // Without scope radios the view searches the whole project.
            currentScopeId = 0;
        }

        // Second composite
        Composite c1 = UIUtil.createCompositeGrid(canvas, SWT.NONE, 1, 6, 0);
        UIUtil.createLabel(c1, "Search string (*/? accepted): ");
        wTextSS = UIUtil.createTextboxInGrid(c1, SWT.BORDER, 100, 1, true, false);
        wTextSS.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // While no project is set, the context's opened project is taken on each edit, so
                // scope 0 has something to search.
                if(!offerSearchScopes && sourceProject == null) {
                    if(context != null) {
                        sourceProject = context.getOpenedProject();
                    }
                }
                searchString = wTextSS.getText();
                // Each keystroke restarts the search from scratch but reuses the cached source
                // entries.
                search(false);
            }
        });
        wTextSS.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Down arrow moves focus into the results and selects the first row. Selection is
                // fired by hand because a programmatic select raises no event, and the preview
                // listener needs one.
                if(e.keyCode == SWT.ARROW_DOWN) {
                    Table table = dfvResult.getTable();
                    if(table.getItemCount() > 0) {
                        table.setFocus();
                        table.select(0);
                        table.notifyListeners(SWT.Selection, new Event());
                    }
                }
            }
        });

        if(!offerSearchScopes) {
            createControlWidgets(c1);
            createRefreshWidget(c1);
        }

        // Results + preview
        SashForm sash = new SashForm(canvas, SWT.VERTICAL);
        sash.setLayoutData(UIUtil.createGridDataFill(true, true));

        // Location shows the hit's address, or its raw coordinates when the document gives no
        // address.
        dfResult = new DataFrame("Text", "Unit", "Document", "Location");
        dfvResult = new DataFrameView(sash, dfResult, true, true);
        dfvResult.disableFilters();
        dfvResult.addExtraEntriesToContextMenu();
        dfvResult.setLayoutData(UIUtil.createGridDataFillHorizontally());
        dfvResult.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Any selection other than exactly one row clears the preview.
                List<Integer> indexes = dfvResult.getSelectedRows();
                if(indexes.size() != 1) {
                    updatePreview(null);
                    return;
                }
                int idx = indexes.get(0);
                // The row index is used directly in results, which works because rows and results
                // are appended together.
                if(idx >= 0 && idx < results.size()) {
                    updatePreview(results.get(idx));
                }
            }
        });
        dfvResult.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                boolean res = false;
                int idx = dfvResult.getSelectionIndex();
                if(idx >= 0 && idx < results.size()) {
                    Result r = results.get(idx);
                    if(context != null) {
                        // Tries the address first, then falls back to the coordinates in string
                        // form when the address does not lead anywhere.
                        res = GraphicalActionExecutor.gotoAddress(context, r.entry.unit, r.address);
                        if(!res) {
                            res = GraphicalActionExecutor.gotoAddress(context, r.entry.unit, r.coord.toString());
                        }
                    }
                }
                if(!res) {
                    logger.debug("Navigation failed");
                }
            }
        });

        int style = SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY;
        wTextPreview = UIUtil.createStyledText(sash, style);

        // Code font from the context when there is one, so the preview matches the other code
        // views.
        Font font = context == null ? JFaceResources.getTextFont() : context.getFontManager().getCodeFont();
        wTextPreview.setFont(font);
        
        wInfoLabel = new Label(canvas, SWT.LEFT | SWT.WRAP | SWT.V_SCROLL);
        wInfoLabel.setLayoutData(UIUtil.createGridDataSpanHorizontally(1, true, false));
        wInfoLabel.setText("");

        // initial state
        wTextSS.setFocus();
        // Focus starts in the search box, so typing starts a search at once.
        wTextSS.forceFocus();

        // On dispose the running search is cancelled without waiting, and the documents the view
        // fetched are disposed.
        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                stopSearch(0);
                discardSourceEntries();
            }
        });
    }

    private void createScopeWidget(Composite parent) {
        UIUtil.createLabel(parent, "Search in...");
        // Only the radio that became selected acts, since SWT also fires this event for the radio
        // being deselected. The list index of the button is the scope id.
        SelectionListener lScope = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Button btn = (Button)e.widget;
                if(btn.getSelection()) {
                    setScope(wScopeRadios.indexOf(btn));
                }
            }
        };
        wScopeRadios = UIUtil.createRadioButtons(parent, Arrays.asList("Entire Project", "Current Unit",
                "Current Document"), lScope);
        // The radios are enabled from the current sources before the first scope is chosen.
        updateScopeButtons();

        currentScopeId = selectMostRelevantScope();
    }

    private void createRefreshWidget(Composite parent) {
        UIUtil.createPushbox(parent, "Refresh", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                search(true);
            }
        });
    }

    private void createControlWidgets(Composite parent) {
        wCase = UIUtil.createCheckbox(parent, "Case Sensitive", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean value = wCase.getSelection();
                if(value != caseSensitive) {
                    caseSensitive = value;
                    // A running search keeps its matcher, so it is stopped and a new one started.
                    search(false);
                }
            }
        });
        wCase.setSelection(caseSensitive);
        wCase.setToolTipText("Tick for a case sensitive search string");

        UIUtil.createLabel(parent, "Cap results to: ");
        wCap = UIUtil.createTextboxInGrid(parent, SWT.BORDER, 5, 1, false, false);
        wCap.setText("" + maxResultsPerSearch);
        wCap.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                wCap.selectAll();
            }
        });
        wCap.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                String str = wCap.getText();
                int newCap;
                // An empty box removes the cap, and text that is not an integer falls back to the
                // default of 100. A cap of 0 or less makes a search stop after its first hit,
                // because the count is checked after each hit.
                if(Strings.isBlank(str)) {
                    newCap = Integer.MAX_VALUE;
                }
                else {
                    try {
                        newCap = Integer.parseInt(str);
                    }
                    catch(NumberFormatException e1) {
                        newCap = DEFAULT_MAX_RESULTS_PER_SEARCH;
                    }
                }
                // A running search is left alone: it reads the cap at each hit, so a larger cap
                // lets it go on and a smaller one stops it at its next hit. Otherwise a new search
                // runs under the new cap.
                if(newCap != maxResultsPerSearch) {
                    maxResultsPerSearch = newCap;
                    if(sr == null || sr.isDone()) {
                        search(false);
                    }
                }
            }
        });
    }

    // --------------------------------------------------------------------------------------

    public String getSearchString() {
        return searchString;
    }

    /**
     * Sets and selects the box text. Modify is also fired by hand, so the search runs even when
     * setText raises no event of its own.
     */
    public void setSearchString(String str) {
        wTextSS.setText(Strings.safe(str));
        wTextSS.setSelection(0, wTextSS.getText().length());
        wTextSS.notifyListeners(SWT.Modify, new Event());
    }

    public boolean getCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Restarts the search only on a real change. wCase.setSelection raises no selection event, so
     * the checkbox listener does not search a second time.
     */
    public void setCaseSensitive(boolean caseSensitive) {
        if(caseSensitive == this.caseSensitive) {
            return;
        }
        this.caseSensitive = caseSensitive;
        wCase.setSelection(caseSensitive);
        search(false);
    }

    public int getMaxResultsPerSearch() {
        return maxResultsPerSearch;
    }

    /**
     * -1 stands for the default cap. Setting wCap fires its modify listener, which finds the cap
     * already stored and does not search, so only the search call below runs.
     */
    public void setMaxResultsPerSearch(int cnt) {
        if(cnt == -1) {
            cnt = DEFAULT_MAX_RESULTS_PER_SEARCH;
        }
        if(cnt == maxResultsPerSearch) {
            return;
        }
        this.maxResultsPerSearch = cnt;
        wCap.setText("" + cnt);
        search(false);
    }

    //
    // Scope
    //

    int getScope() {
        return currentScopeId;
    }

    /**
     * Programmatic setSelection does not clear the sibling radios, so the other two are cleared by
     * hand. An id outside 0 to 2, for example 5, clears all three and picks the most relevant
     * scope without starting a search.
     */
    void setScope(int id) {
        for(int i = 0; i <= 2; ++i) {
            if(i != id) {
                wScopeRadios.get(i).setSelection(false);
            }
        }
        if(id >= 0 && id <= 2) {
            wScopeRadios.get(id).setSelection(true);
            currentScopeId = id;
            search(false);
        }
        else {
            currentScopeId = selectMostRelevantScope();
        }
        onSelectScope();
    }

    /**
     * Hides the columns that would hold the same value in every row: the unit in scopes 1 and 2,
     * and also the document in scope 2.
     */
    void onSelectScope() {
        if(currentScopeId == 0) {
            // The results table shows the row numbers first, so the unit and document columns
            // are 2 and 3.
            dfvResult.setColumnVisible(true, 2); // unit
            dfvResult.setColumnVisible(true, 3); // document
        }
        else if(currentScopeId == 1) {
            dfvResult.setColumnVisible(false, 2); // unit
            dfvResult.setColumnVisible(true, 3); // document
        }
        else if(currentScopeId == 2) {
            dfvResult.setColumnVisible(false, 2); // unit
            dfvResult.setColumnVisible(false, 3); // document
        }
    }

    /**
     * Each scope is enabled only when its sources exist. Scope 2 needs the unit as well as the
     * document, which matches what getSourceEntries needs.
     */
    void updateScopeButtons() {
        if(wScopeRadios == null) {
            return;
        }
        wScopeRadios.get(0).setEnabled(sourceProject != null || context != null);
        wScopeRadios.get(1).setEnabled(sourceUnit != null);
        wScopeRadios.get(2).setEnabled(sourceUnit != null && sourceDoc != null);
    }

    /**
     * Prefers the narrowest scope the sources allow: document, then unit, then project. It checks
     * that radio but neither clears the others nor searches. It returns -1 when there are no
     * radios or no usable source.
     */
    int selectMostRelevantScope() {
        if(wScopeRadios != null) {
            if(sourceUnit != null && sourceDoc != null) {
                wScopeRadios.get(2).setSelection(true);
                return 2;
            }
            if(sourceUnit != null) {
                wScopeRadios.get(1).setSelection(true);
                return 1;
            }
            if(sourceProject != null || context != null) {
                wScopeRadios.get(0).setSelection(true);
                return 0;
            }
        }
        return -1;
    }

    public int getCurrentScopeId() {
        return getScope();
    }
    
    public void setCurrentScopeId(int id) {
        setScope(id);
    }

    // --------------------------------------------------------------------------------------

    @Override
    public boolean forceFocus() {
        // Focus requests on the view go to the search box; they return false once the box is
        // disposed.
        if(wTextSS.isDisposed()) {
            return false;
        }
        return wTextSS.forceFocus();
    }

    @Override
    public boolean setFocus() {
        if(wTextSS.isDisposed()) {
            return false;
        }
        return wTextSS.setFocus();
    }

    /**
     * Renders a few lines around the hit in the preview and selects the match; null clears the
     * preview. Returns false only when the document part cannot be fetched.
     */
    boolean updatePreview(Result r) {
        if(r == null) {
            displayedResult = r;
            wTextPreview.setText("");
            return true;
        }

        // Selecting the hit already shown keeps the preview as it is, including where the user has
        // scrolled it.
        if(r.equals(displayedResult)) {
            return true;
        }

        displayedResult = r;

        // update preview
        ITextDocument doc = r.entry.doc;
        long aid = r.coord.getAnchorId();
        int ldelta = r.coord.getLineDelta();
        ITextDocumentPart part;
        try {
            part = doc.getDocumentPart(aid, ldelta + 5, 5);
        }
        catch(Exception e) {
            wTextPreview.setText("Rendering failed");
            return false;
        }

        wTextPreview.setText(TextPartUtil.buildRawTextFromPart(part));

        // select the match and make it visible
        int lineidx = TextPartUtil.coordinatesToLineIndex(part, r.coord);
        // The hit's line index inside the part becomes a text offset. If that line starts at
        // offset 120, a hit at columns 4 to 9 selects offsets 124 to 129.
        if(lineidx >= 0 && lineidx < wTextPreview.getLineCount()) {
            int off = wTextPreview.getOffsetAtLine(lineidx);
            int selbeg = off + r.coord.getColumnOffset();
            int selend = off + r.end;
            wTextPreview.setSelection(selbeg, selend);

            // bottom index set to lineidx with some margin
            int bottomidx = JFaceTextUtil.getBottomIndex(wTextPreview);
            // When the hit sits on the last visible line, the preview scrolls down two lines so
            // the hit is not at the very edge.
            if(bottomidx == lineidx) {
                wTextPreview.setTopIndex(wTextPreview.getTopIndex() + 2);
            }
            // set horizontal index such that selection is visible
            int visicharsPerLine = wTextPreview.getClientArea().width / JFaceTextUtil.getAverageCharWidth(wTextPreview);
            // The average character width estimates how many columns fit. With a 400-pixel area
            // and 8-pixel characters that is 50, so a hit ending at column 60 shifts the view
            // right by 5 characters.
            if(r.end >= visicharsPerLine) {
                wTextPreview.setHorizontalIndex(wTextPreview.getHorizontalIndex() + 5);
            }
        }

        return true;
    }

    /**
     * Clears all three sources and the cached entries, which also stops a running search, then
     * disables the radios that no longer apply. The scope and the shown results stay.
     */
    public void resetSource() {
        this.sourceProject = null;
        this.sourceUnit = null;
        this.sourceDoc = null;
        this.sourceDocCoord = null;
        discardSourceEntries();
        updateScopeButtons();
    }

    /**
     * The cache is dropped only when the project really changes, but the radios are updated either
     * way. No search is started.
     */
    public void setSource(IRuntimeProject prj) {
        if(prj != sourceProject) {
            sourceProject = prj;
            discardSourceEntries();
        }
        updateScopeButtons();
    }

    public void setSource(IUnit unit) {
        if(unit != sourceUnit) {
            sourceUnit = unit;
            discardSourceEntries();
        }
        updateScopeButtons();
    }

    public void setSource(ITextDocument doc, ICoordinates coord) {
        // A new coordinate in the same document also drops the cache, because it changes where the
        // scope-2 scan starts.
        if(doc != sourceDoc || !Objects.equals(coord, sourceDocCoord)) {
            sourceDoc = doc;
            sourceDocCoord = coord;
            discardSourceEntries();
        }
        updateScopeButtons();
    }

    /**
     * Rebuilds the cache when Refresh asks for it, when the scope has changed since it was built,
     * or when there is none. Otherwise a new search reuses the same documents.
     */
    void generateSourceEntries(boolean regen) {
        if(sourceEntries != null && regen) {
            discardSourceEntries();
        }
        if(sourceEntries != null && getScope() != scopeForCurrentEntries) {
            discardSourceEntries();
        }
        if(sourceEntries == null) {
            int scope = getScope();
            sourceEntries = getSourceEntries(scope);
            scopeForCurrentEntries = scope;
        }
    }

    void discardSourceEntries() {
        if(sourceEntries != null) {
            // The search is stopped first, waiting up to one second, because the search thread
            // walks this list and reads these documents. A failure to dispose one document is
            // ignored so that the others still get disposed.
            stopSearch(1000);
            sourceEntries.forEach(t -> {
                if(!t.doNotDispose) {
                    try {
                        t.doc.dispose();
                    }
                    catch(Exception e) {
                    }
                }
            });
            sourceEntries.clear();
            sourceEntries = null;
            scopeForCurrentEntries = -1;
        }
    }

    /**
     * Builds a fresh list for one scope. The list is empty when the scope's sources are missing or
     * the id is not 0 to 2, such as -1.
     */
    List<SourceEntry> getSourceEntries(int scope) {
        List<SourceEntry> r = new ArrayList<>();
        if(scope == 0) {
            // project/all
            if(sourceProject == null && context != null) {
                // Scope 0 falls back to the context's opened project and keeps it as the source.
                sourceProject = context.getOpenedProject();
            }
            if(sourceProject != null) {
                for(IUnit unit : RuntimeProjectUtil.getAllUnits(sourceProject)) {
                    collectSourceEntries(unit, r);
                }
            }
        }
        else if(scope == 1) {
            // unit/all docs
            if(sourceUnit != null) {
                collectSourceEntries(sourceUnit, r);
            }
        }
        else if(scope == 2) {
            // unit/doc
            if(sourceUnit != null && sourceDoc != null) {
                SourceEntry e = new SourceEntry(sourceUnit, sourceDoc, "");
                e.fromCoord = sourceDocCoord;
                // The single document comes from setSource, so it is marked not to be disposed.
                // Its coordinates set where the scan starts.
                e.doNotDispose = true;
                r.add(e);
            }
        }
        return r;
    }

    void collectSourceEntries(IUnit unit, Collection<SourceEntry> sink) {
        // Units that are disposed or not yet processed contribute nothing.
        if(unit.isDisposed() || !unit.isProcessed()) {
            return;
        }

        IUnitFormatter ufmt = unit.getFormatter();
        for(IUnitDocumentPresentation pres : ufmt.getPresentations()) {
            IGenericDocument doc;
            try {
                doc = pres.getDocument();
            }
            catch(Exception e) {
                continue;
            }
            // A document that is not text cannot be scanned. It is disposed at once because no
            // entry will hold it; a presentation whose document cannot be fetched is skipped.
            if(!(doc instanceof ITextDocument)) {
                doc.dispose();
                continue;
            }
            sink.add(new SourceEntry(unit, (ITextDocument)doc, pres.getLabel()));
        }
    }

    // --------------------------------------------------------------------------------------

    void search(boolean forceRegenerateSourceEntries) {
        // Runs on the UI thread. It cancels the previous routine, waiting up to 10 seconds, then
        // clears the results, the rows and the preview before anything new is posted.
        stopSearch(10000);
        wInfoLabel.setText("");

        results.clear();
        dfResult.clear();
        dfvResult.refresh();

        updatePreview(null);

        // An empty pattern leaves everything cleared and starts nothing.
        if(searchString == null || searchString.length() == 0) {
            return;
        }

        generateSourceEntries(forceRegenerateSourceEntries);

        // The routine keeps the pattern it was started with, so later edits start a new routine
        // rather than changing this one.
        sr = new SearchRoutine(searchString);
        sr.start(null);
    }

    /**
     * Cancels the routine and waits up to joinTimeMs for it to end; 0 means no wait. If the wait
     * is interrupted, the error is logged and sr stays set.
     */
    void stopSearch(long joinTimeMs) {
        SearchRoutine sr0 = sr;
        if(sr0 != null) {
            sr0.cancel(true);
            if(joinTimeMs != 0) {
                try {
                    sr0.join(joinTimeMs);
                }
                catch(InterruptedException e) {
                    logger.catching(e);
                    return;
                }
            }
            sr = null;
        }
    }

    /**
     * Background task that scans the cached entries in order and posts each hit to the UI thread.
     * It ends when it is cancelled, when it reaches the cap, or when it meets a unit that is no
     * longer processed or is disposed.
     */
    class SearchRoutine extends ActiveTask {
        /**
         * The number of lines requested for each document part while scanning.
         */
        static final int LINE_GEN_COUNT = 1000;

        String searchString;

        SearchRoutine(String searchString) {
            this.searchString = searchString;
        }

        @Override
        public void runi() {
            // Any error goes to the context's error handler with the pattern as detail; without a
            // context it is dropped.
            try {
                runUnsafe();
            }
            catch(Exception ex) {
                if(context != null) {
                    String details = "searchString=" + searchString;
                    context.getErrorHandler().processThrowable(ex, false, false, false, details, null, null);
                }
            }
        }

        /**
         * A null cache means nothing was generated, so the routine ends without posting any label.
         */
        private void runUnsafe() {
            if(sourceEntries == null) {
                return;
            }

            // The matcher is built once, from the case flag as it stands now, which is why a
            // change of case restarts the search.
            StarMatcher matcher = new StarMatcher(searchString, !caseSensitive, true);
            int matchCount = 0;

            // Each posted runnable checks for cancellation first, so output from a routine that
            // has been stopped is dropped instead of landing in a newer search's table.
            display.asyncExec(new UIRunnable() {
                @Override
                public void runi() {
                    if(SearchRoutine.this.isCancelled()) {
                        return;
                    }
                    try {
                        wInfoLabel.setText("Searching...");
                    }
                    catch(Exception ex) {
                        if(context != null) {
                            context.getErrorHandler().processThrowableSilent(ex);
                        }
                    }
                }
            });

            // browse through all target documents
            for(SourceEntry target: sourceEntries) {
                if(isCancelled()) {
                    return;
                }
                // An error while scanning one entry ends that entry only; the empty catch below
                // moves on to the next entry.
                try {
                    IUnit unit = target.doc.getUnit();
                    if(unit != null) {
                        if(!unit.isProcessed() || unit.isDisposed()) {
                            // all operations from now on are invalid
                            return;
                        }
                    }

                    // every operation below throws if the document is disposed or the unit invalidated,
                    // so we will assume that if nothing throws in an iteration, then we can continue the outer iteration
                    ITextDocument doc = target.doc;
                    ICoordinates fromCoord = target.fromCoord;
                    String label = target.label;
                    // Built once per entry for the Unit column of every hit in it.
                    String unitpath = UnitUtil.buildFullyQualifiedUnitPath(target.unit);

                    // Anchors run from aidBegin, and aidEnd is one past the last anchor.
                    long aidBegin = doc.getFirstAnchor();
                    long aidEnd = aidBegin + doc.getAnchorCount();
                    long aidLast, aid = aidBegin;
                    long startline = 0, aid0;

                    // With a start coordinate the scan begins at its anchor and line and wraps
                    // round to it. Without one, aid0 is the first anchor, and round 1 reads one
                    // part but takes none of its lines.
                    if(fromCoord != null) {
                        aid = fromCoord.getAnchorId();
                        startline = fromCoord.getLineDelta();
                    }
                    aid0 = aid;

                    // begin searching at aid0; wrap at aidEnd and continue from aidBegin, until aid0
                    for(int round = 0; round <= 1; ++round) {
                        for(; aid < aidEnd || (aid == aidEnd && round == 1); aid = Math.max(aidLast + 1, aid + 1)) {
                            if(isCancelled()) {
                                return;
                            }

                            // A part of LINE_GEN_COUNT lines starting at anchor aid; an empty part
                            // ends this round.
                            ITextDocumentPart part = doc.getDocumentPart(aid, LINE_GEN_COUNT);
                            if(part.getLines().isEmpty()) {
                                break;
                            }

                            for(TextPartUtil.LineInfo li: TextPartUtil.iterateLines(part)) {
                                if(isCancelled()) {
                                    return;
                                }

                                // The part may begin with lines of anchors before aid, which an
                                // earlier part already covered, so they are skipped. Within the
                                // start anchor aid0, round 0 takes only lines at or after
                                // startline, and round 1 takes only lines before it; round 1 also
                                // skips the anchors after aid0, which round 0 covered.
                                if(
                                    li.getAnchorId() < aid ||
                                            (
                                                (round == 0 ?
                                                    li.getAnchorId() == aid0 && li.getAnchoredLineIndex() < startline:
                                                    li.getAnchorId() > aid0 || li.getAnchorId() == aid0 && li.getAnchoredLineIndex() >= startline
                                                )
                                            )
                                ) {
                                    continue;
                                }

                                String str = part.getLine(li.getPartLineIndex()).getText().toString();

                                // Finds every hit in the line. Each find starts at the previous
                                // hit's end column.
                                int pos = 0;
                                do {
                                    if(isCancelled()) {
                                        return;
                                    }

                                    StarMatcher.Result r = matcher.find(str, pos);
                                    if(r == null) {
                                        break;
                                    }

                                    // Position of the hit's start: its anchor, its line within
                                    // that anchor, and its column.
                                    Coordinates coord = new Coordinates(li.getAnchorId(),
                                            li.getAnchoredLineIndex(), r.charStartIndex);
                                    // The address may be null, in which case the Location column
                                    // shows the coordinates instead.
                                    String addr = doc.coordinatesToAddress(coord);
                                    Result result = new Result(target, coord, r.charEndIndex, addr);

                                    pos = r.charEndIndex;

                                    // The captured values are all final for this hit. The result
                                    // and its row are appended in the same runnable, which keeps
                                    // row and result indexes aligned.
                                    display.asyncExec(new UIRunnable() {
                                        @Override
                                        public void runi() {
                                            if(SearchRoutine.this.isCancelled()) {
                                                return;
                                            }

                                            try {
                                                results.add(result);
                                                dfResult.addRow(str, unitpath, label, addr != null ? addr : coord);
                                                dfvResult.refresh();
                                                wInfoLabel.setText(generateInfoLabelString(false));
                                            }
                                            catch(Exception ex) {
                                                if(context != null) {
                                                    context.getErrorHandler().processThrowableSilent(ex);
                                                }
                                            }
                                        }
                                    });

                                    // The cap counts hits across all entries of one search.
                                    // Returning here skips the final label, but the label posted
                                    // for this hit already says capped once results reach the cap.
                                    ++matchCount;
                                    if(matchCount >= maxResultsPerSearch) {
                                        return;
                                    }
                                }
                                while(true);
                            }

                            // last anchor id of the searched part, see if it moved; if it has, continue from that anchor id
                            // all future parts generated (for all scans) are anchored at >= aidLast+1
                            aidLast = TextPartUtil.getLastAnchorId(part);
                            // A negative last anchor means the part had no anchor to continue
                            // from, so the round ends.
                            if(aidLast < 0) {
                                break;
                            }
                        }

                        aidEnd = aid0; // allow 1 more round, until it stops at aid0 again
                        aid = aidBegin;
                    }
                }
                catch(Exception e) {
                }
            }

            // Reached only when every entry was scanned without reaching the cap; it marks the
            // label as completed.
            display.asyncExec(new UIRunnable() {
                @Override
                public void runi() {
                    if(SearchRoutine.this.isCancelled()) {
                        return;
                    }
                    try {
                        wInfoLabel.setText(generateInfoLabelString(true));
                    }
                    catch(Exception ex) {
                        if(context != null) {
                            context.getErrorHandler().processThrowableSilent(ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the info text from the result count. It says there is no source when the cache is
     * missing or empty, even while a search is running.
     */
    private String generateInfoLabelString(boolean completed) {
        if(sourceEntries == null || sourceEntries.isEmpty()) {
            return "No source to search in";
        }
        String info = Strings.ff("%d %s", results.size(),
                PluralFormatter.count(results.size(), "match", "matches"));
        // Capped is checked before completed, so a search that stopped at the cap is never
        // reported as completed.
        if(results.size() >= maxResultsPerSearch) {
            info += " (capped)";
        }
        else if(completed) {
            info += " (completed)";
        }
        return info;
    }
}
