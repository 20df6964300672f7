package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.client.S;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.asm.sig.codeless.CodelessLibraryID;
import com.callerio.jeb.core.units.code.asm.sig.codeless.CodelessLibraryVersion;
import com.callerio.jeb.core.units.code.asm.sig.codeless.CodelessSignatureManager;
import com.callerio.jeb.core.units.code.asm.sig.codeless.CodelessSignaturePackageEntry;
import com.callerio.jeb.core.units.code.asm.sig.codeless.ExecutableModelMetadata;
import com.callerio.jeb.core.units.code.asm.sig.codeless.LibraryIdentificationResults;
import com.callerio.jeb.core.units.code.asm.sig.codeless.MatchingState;
import com.callerio.jeb.rcpclient.IGraphicalTaskExecutor;
import com.callerio.jeb.rcpclient.extensions.ShellWrapper;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.FilteredTableView;
import com.callerio.jeb.rcpclient.extensions.controls.ITableEventListener;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCheckStateProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTableViewer;
import com.callerio.jeb.rcpclient.extensions.viewers.IFilteredTableContentProvider;
import com.callerio.jeb.util.base.Couple;
import com.callerio.jeb.util.format.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for matching codeless signatures.
 * 
 */
public class ListMatchedCodelessSigDialog extends JebDialog {

    private IGraphicalTaskExecutor executor;
    private FilteredTableViewer ftv;
    private CodelessSignatureManager manager;
    private INativeCodeUnit<IInstruction> matchableUnit;

    public ListMatchedCodelessSigDialog(Shell parent, IGraphicalTaskExecutor executor) {
        super(parent, "Codeless signature libraries", true, true, "matchedCodelessSigsDialog");
        // Only the second bound is fixed at 90; the -1 values are left to the dialog defaults.
        setVisualBounds(-1, 90, -1, -1);
        boundsRestorationType = ShellWrapper.BoundsRestorationType.SIZE_AND_POSITION;
        this.executor = executor;
    }

    /**
     * Set the input to an open {@link CodelessSignatureManager} into the dialog.
     * 
     * This must be called before dialog creation otherwise this method will have
     * no effect.
     * 
     * @param manager the open {@link CodelessSignatureManager} to set the dialog
     *                input to
     */
    public void setInput(CodelessSignatureManager manager) {
        // Must be called before the dialog is created: createContents hands manager and
        // matchableUnit to the providers, and later calls do not reach them.
        this.manager = manager;
        this.matchableUnit = getMatchableUnit();
    }

    /**
     * A matchable unit must not be null and must be processed.
     * 
     * @return the matchable unit to run the match on
     */
    private INativeCodeUnit<IInstruction> getMatchableUnit() {
        INativeCodeUnit<IInstruction> matchableUnit = this.manager.getMatchableUnit();
        // A unit that is missing or not yet processed is treated as absent; every later match and
        // identification checks for null and reports an error instead.
        return matchableUnit == null || !matchableUnit.isProcessed() ? null : matchableUnit;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent);

        FilteredTableView ft = new FilteredTableView(parent, SWT.CHECK,
                new String[] {"Matched", "Library", S.s(818), S.s(341)});
        GridData data = UIUtil.createGridDataFill(true, true);
        data.minimumHeight = 200;
        ft.setLayoutData(data);

        ftv = new FilteredTableViewer(ft);
        // The provider keeps the unit given here, so a later setInput does not change the unit
        // used by checkbox events.
        ContentProviderListener p = new ContentProviderListener(matchableUnit);
        ftv.setContentProvider(p);
        ftv.setCheckStateProvider(new DefaultCheckStateProvider(p));
        ftv.setLabelProvider(new LabelProvider(this.manager, this.matchableUnit));
        ft.addTableEventListener(p);
        ftv.setInput(this.manager);

        /* perform automatic library identification if possible */
        Composite buttons = new Composite(parent, SWT.NONE);
        buttons.setLayout(new GridLayout(2, false));
        buttons.setLayoutData(UIUtil.createGridDataSpanHorizontally(2));
        createOkayButton(buttons);
        UIUtil.createPushbox(buttons, "Automatic library identification", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // The runnable fills this buffer, and it is read after executeTask returns; if the
                // task fails early it stays empty and an empty dialog is shown.
                StringBuilder result = new StringBuilder();
                executor.executeTask(Strings.ff("Identifying statically-linked libraries..."),
                        new Runnable() {

                            @Override
                            public void run() {
                                if(matchableUnit == null) {
                                    UI.error("No suitable code unit was found.");
                                    return;
                                }
                                LibraryIdentificationResults results = manager.identifyLibraries(matchableUnit);
                                if(results == null) {
                                    UI.error("Identification failed!");
                                    return;
                                }

                                /* Identification results must be valid and non-null. */
                                Map<CodelessSignaturePackageEntry, Long> hitsMap = results.getHitsMap();
                                // An empty or null hits map yields a single "none identified" line
                                // instead of per-library output.
                                if(hitsMap == null || hitsMap.isEmpty()) {
                                    result.append("No known libraries were identified");
                                }
                                else {
                                    /*
                                     * For each library in the hits map: key= library ID, value=possible library
                                     * versions that may be identified for this library as well as the number of
                                     * hits.
                                     */
                                    Map<CodelessLibraryID, Couple<List<CodelessLibraryVersion>, Long>> bestResults = new HashMap<>();

                                    /*
                                     * Multiple possible versions for a library may be identified if they are tied
                                     * for having the largest number of hits. Iterate over the present library
                                     * versions in the hits map.
                                     */
                                    for(Map.Entry<CodelessSignaturePackageEntry, Long> entry : results.getHitsMap()
                                            .entrySet()) {
                                        CodelessLibraryID libId = entry.getKey().getMetadata().getLibraryId();
                                        CodelessLibraryVersion libVer = entry.getKey().getMetadata().getLibraryVersion();
                                        long hits = entry.getValue();

                                        /*
                                         * Target library version must have non-zero signature matches.
                                         */
                                        if(hits == 0) {
                                            continue;
                                        }

                                        /*
                                         * New library ID must be constructed if only the first version was analyzed or the
                                         * current analyzed version has more hits than the best result.
                                         */
                                        Couple<List<CodelessLibraryVersion>, Long> curResult = bestResults.get(libId);
                                        // A strictly higher count replaces the whole candidate
                                        // list. Example: v1 with 5 hits, then v2 with 7, leaves
                                        // only [v2] at 7.
                                        if(curResult == null || curResult.getSecond() < hits) {
                                            List<CodelessLibraryVersion> versions = new ArrayList<>();
                                            versions.add(libVer);
                                            bestResults.put(libId, new Couple<List<CodelessLibraryVersion>, Long>(
                                                    versions, hits));
                                        }

                                        /*
                                         * In the case where the current library version is tied with the best
                                         * result, add this current version to the list of possible results.
                                         * Library ID should already exist and be initialized.
                                         */
                                        else if(curResult.getSecond() == hits) {
                                            curResult.getFirst().add(libVer);
                                        }
                                    }

                                    /*
                                     * Iterate through the best results for library identification and display
                                     * them.
                                     */
                                    for(Map.Entry<CodelessLibraryID, Couple<List<CodelessLibraryVersion>, Long>> entryResult : bestResults
                                            .entrySet()) {
                                        CodelessLibraryID libId = entryResult.getKey();
                                        List<CodelessLibraryVersion> libVersions = entryResult.getValue().getFirst();

                                        // Each library is shown with all of its top-scoring
                                        // versions, followed by a blank line; map iteration order
                                        // is not defined.
                                        result.append(Strings.ff("%s found!", libId));
                                        result.append(Strings.LINESEP);
                                        result.append(Strings.ff(" -> possible version(s): %s", libVersions));
                                        result.append(Strings.LINESEP);
                                        result.append(Strings.LINESEP);
                                    }
                                }
                            }
                        });

                displayText("Identified Libraries", result.toString(), false);
            }
        });

        if(getStandardWidgetManager() != null) {
            getStandardWidgetManager().wrapWidget(ft, "listCodelessSigs");
        }
    }

    /**
     * Displays the given text in a text dialog sized to its content.
     * 
     * @param caption dialog caption
     * @param text text to display
     * @param editable whether the text can be edited
     * @return the dialog result
     */
    private String displayText(String caption, String text, boolean editable) {
        int maxcolcnt = 0;
        String[] lines = Strings.splitLines(text);
        for(String line : lines) {
            if(line.length() > maxcolcnt) {
                maxcolcnt = line.length();
            }
        }

        // Size is clamped to 10–40 lines and 40–80 columns. Example: 3 lines of at most 120 chars
        // gives 10 rows by 80 columns.
        int rowcnt = Math.min(Math.max(10, lines.length), 40);
        int colcnt = Math.min(Math.max(40, maxcolcnt), 80);

        TextDialog dlg = new TextDialog(getShell(), caption, text, null);
        dlg.setEditable(editable);
        dlg.setColumnCount(colcnt);
        dlg.setLineCount(rowcnt);
        return dlg.open();
    }

    /**
     * Provides the available signature packages to the table viewer, checks the rows whose
     * library signatures were already matched, and matches a library when its row gets checked.
     *
     */
    class ContentProviderListener implements ITableEventListener, IFilteredTableContentProvider {

        private CodelessSignatureManager manager;
        private INativeCodeUnit<IInstruction> matchableUnit;

        public ContentProviderListener(INativeCodeUnit<IInstruction> matchableUnit) {
            this.matchableUnit = matchableUnit;
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // The input must be a CodelessSignatureManager; any other type fails the cast.
            manager = (CodelessSignatureManager)newInput;
        }

        @Override
        public Object[] getElements(Object inputElement) {
            /*
             * List with possibly both added and unadded libraries.
             */
            return this.manager.getAvailablePackages().toArray();
        }

        /**
         * Initially check a library row if the library's signatures were already
         * matched.
         */
        @Override
        public boolean isChecked(Object row) {
            if(row instanceof CodelessSignaturePackageEntry) {
                // With no usable unit no row is ever shown as checked.
                if(matchableUnit == null) {
                    return false;
                }
                CodelessSignaturePackageEntry e = (CodelessSignaturePackageEntry)row;
                return this.manager.isMatched(matchableUnit, e);
            }
            return false;
        }

        @Override
        public void onTableEvent(Object row, boolean isSelected, boolean isChecked) {
            if(row instanceof CodelessSignaturePackageEntry) {
                CodelessSignaturePackageEntry e = (CodelessSignaturePackageEntry)row;

                if(matchableUnit == null) {
                    UI.error("No suitable code unit was found.");
                    // Refreshing resets the checkbox the user just toggled back to the true state.
                    ftv.refresh();
                    return;
                }

                boolean isMatched = this.manager.isMatched(matchableUnit, e);

                // Only a check on a row not yet matched starts matching; checking a row that is
                // already matched does nothing beyond the refresh.
                if(isChecked && !isMatched) {
                    /* match the library signatures */
                    ExecutableModelMetadata metadata = e.getMetadata();
                    StringBuilder result = new StringBuilder();

                    executor.executeTask(
                            Strings.ff("Matching %s %s...", metadata.getLibraryId().getName(), metadata.getLibraryVersion()
                                    .getStringVersion()), new Runnable() {
                                @Override
                                public void run() {
                                    /*
                                     * Match the given library signature on the given unit.
                                     */
                                    MatchingState finalState = manager.match(matchableUnit, e);

                                    /* check if matching was successful */
                                    if(finalState == null) {
                                        UI.error("No match results were generated.");
                                        return;
                                    }

                                    /*
                                     * Import the final state generated by matching.
                                     */
                                    if(!manager.importState(matchableUnit, finalState)) {
                                        UI.error("Results could not be imported.");
                                        return;
                                    }
                                    result.append(finalState.getResultLog());
                                }
                            });
                    displayText("Matching Results", result.length() != 0 ? result.toString() : "None", false);
                }
                else if(!isChecked && isMatched) {
                    // Matches cannot be undone, so unchecking a matched row only shows an error
                    // and the refresh checks it again.
                    UI.error("Codeless signature libraries cannot be unloaded.");
                }
                // Always refresh so checkboxes and the "Matched" column show the manager's current
                // state.
                ftv.refresh();
            }
        }
    }

    /**
     * Label provider for the {@link FilteredTableViewer} being used in this
     * dialog.
     * 
     */
    static class LabelProvider extends DefaultCellLabelProvider {

        private CodelessSignatureManager manager;
        private INativeCodeUnit<IInstruction> matchableUnit;

        public LabelProvider(CodelessSignatureManager manager, INativeCodeUnit<IInstruction> matchableUnit) {
            this.manager = manager;
            this.matchableUnit = matchableUnit;
        }

        /**
         * there are 4 columns in this dialog by design
         */
        @Override
        public int getColumns(Object row) {
            return 4;
        }

        /**
         * Labels the different columns in the table of this dialog.
         */
        @Override
        public String getStringAt(Object element, int key) {
            if(element instanceof CodelessSignaturePackageEntry) {
                CodelessSignaturePackageEntry e = (CodelessSignaturePackageEntry)element;
                ExecutableModelMetadata metadata = e.getMetadata();

                switch(key) {
                case 0: {
                    // The first column gives the match status per package; with no unit every row
                    // shows the unmatched text.
                    return matchableUnit != null && this.manager.isMatched(matchableUnit, e) ? S.s(828) : S.s(594);
                }
                case 1:
                    return metadata.getLibraryId().getName();
                case 2:
                    return metadata.getLibraryVersion().getStringVersion();
                case 3: {
                    return e.getFile().getPath();
                }
                }
            }
            return null;
        }
    }
}
