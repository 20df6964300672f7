/*
 * Wraps a single-line SWT text box, with an optional label and usage hint, in a JFace
 * content-assist adapter. Its popup lists TextHistory entries and extra strings that match the
 * typed text as a case-insensitive star pattern. ProposalProvider builds each proposal list and
 * keeps it in currentProposals. The DEL key handler reads the popup's private table by reflection
 * and uses that list to remove the selected history entry, then clears the cached history
 * contents. Text enters history only when a caller invokes confirm, and proposal descriptions come
 * from an optional IContentDescriptionProvider.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.binding.KeyShortcutsManager;
import com.callerio.jeb.rcpclient.util.TextHistory;
import com.callerio.jeb.util.base.StarMatcher;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;
import com.callerio.jeb.util.reflect.ReflectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * A textbox enhanced with content assist.
 * 
 */
public class ContentAssistedText extends Composite {

    private static final ILogger logger = GlobalLog.getLogger(ContentAssistedText.class);

    /**
     * Read once per constructor call, so changing it later only affects widgets built afterwards.
     * A value that parseShortcutToKeystroke cannot parse falls back to Ctrl+Space.
     */
    public static String shortcut = "CTRL+SPACE";

    private Text wtext;
    private ContentProposalAdapter cpa;
    private IContentDescriptionProvider contentDescriptionProvider;
    private TextHistory history;
    private List<String> histContents;
    private Collection<String> extras;
    /**
     * When set, the proposal list leaves out the leading row that echoes the typed input, so
     * history rows start at popup row 0 instead of row 1.
     */
    boolean pureSearch;

    /**
     * Set after the first exception from the reflective popup lookup. From then on, DEL no longer
     * tries to edit history for the rest of this widget's life.
     */
    private boolean internalProposalTableAccessFailed;
    /**
     * The list behind the last array getProposals returned, or an empty list when nothing matched.
     * The DEL handler maps popup row indices into it.
     */
    private List<IContentProposal> currentProposals;

    private boolean customizedInfoPop;

    /**
     * One flag drives both the hint label and the information decoration.
     */
    public ContentAssistedText(Composite parent, int styles, String labelText, TextHistory _history, boolean displayHelp) {
        this(parent, styles, labelText, _history, displayHelp, displayHelp);
    }

    /**
     * Create a new widget
     */
    public ContentAssistedText(Composite parent, int styles, String labelText, TextHistory _history,
            boolean displayHelpDecorator, boolean displayHelpString) {
        super(parent, SWT.NONE);

        this.setLayout(new FillLayout());

        this.history = _history;

        Composite ph = new Composite(this, SWT.NONE);
        ph.setLayout(new GridLayout(2, false));
        
        if (labelText != null) {
            Label label = new Label(ph, SWT.NONE);
            label.setText(Strings.safe(labelText));
        }

        // Only SWT.BORDER survives from the caller's styles, so the box is always single-line and
        // any other flags passed in are dropped.
        styles &= SWT.BORDER;  // extract SWT.BORDER; can be 0 or 1<<11
        styles |= SWT.SINGLE;  // requested
        wtext = UIUtil.createTextboxInGrid(ph, styles, 30, 1);

        GridData ldata = (GridData) wtext.getLayoutData();
        ldata.horizontalIndent = 8;
        ldata.grabExcessHorizontalSpace = true;
        ldata.horizontalAlignment = GridData.FILL;

        KeyStroke keyStroke = KeyShortcutsManager.parseShortcutToKeystroke(shortcut);
        if(keyStroke == null) {
            keyStroke = KeyStroke.getInstance(SWT.CTRL, ' '); // last resort
        }

        String msg = Strings.ff("Hit %s or start typing to trigger auto-complete and browse your history", keyStroke);

        if(displayHelpString) {
            Label hint = new Label(ph, SWT.WRAP);
            hint.setLayoutData(UIUtil.createGridDataSpanHorizontally(2, true, false));
            hint.setText("(" + msg + ")");
        }

        if(displayHelpDecorator) {
            ControlDecoration deco = new ControlDecoration(wtext, SWT.TOP | SWT.LEFT);
            Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION)
                    .getImage();
            deco.setDescriptionText(msg + ".\nSearch is case-insensitive. The wildcard '*' character is supported.");
            deco.setImage(image);
            deco.setShowOnlyOnFocus(true);
        }

        // Typing any ASCII letter, digit or underscore, or pressing backspace, opens the popup
        // without the shortcut, so narrowing or widening the filter refreshes the list.
        char[] autoActivationCharacters = new char[] { '\b', '_', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
                'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
                'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9' };
        cpa = new ContentProposalAdapter(wtext, new TextContentAdapter(), new ProposalProvider(), keyStroke,
                autoActivationCharacters);
        // An accepted proposal replaces the whole text rather than being inserted at the caret.
        cpa.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);

        // While the popup is open, Return and Escape traversal is cancelled so the keys reach the
        // adapter, which accepts or closes the proposal. Otherwise they could, for example,
        // trigger a dialog's default button or close its shell. When the popup is closed,
        // traversal goes ahead as usual.
        wtext.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                if(isProposalPopupOpen())
                    if(e.character == '\r' || e.character == '\u001b') { // CR and ESC
                        e.doit = false;
                        return;
                    }
                e.doit = true;
            }
        });

        ProposalListener cpListener = new ProposalListener();
        cpa.addContentProposalListener((IContentProposalListener) cpListener);
        cpa.addContentProposalListener((IContentProposalListener2) cpListener);

        // add custom key listener: DEL removes the selected entry from the history
        wtext.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if(e.keyCode == SWT.DEL)
                    if(cpa.isProposalPopupOpen() && !internalProposalTableAccessFailed) { // proposal popup
                        try {
                            // this code might break from one JFace version to another, due to field rename, etc.
                            // access table popup / selection
                            PopupDialog popup = (PopupDialog) ReflectionHelper.get2(
                                    cpa.getClass().getDeclaredField("popup"),
                                    cpa);
                            Table popupTable = (Table) ReflectionHelper.get2(
                                    popup.getClass().getDeclaredField("proposalTable"),
                                    popup);
                            // Worked case: without pure search, history rows [c,b,a] that all
                            // match plus one extra x give rows [input,c,b,a,x]. DEL on row 2
                            // passes 1<=2<5 and 2<1+3, so b is removed from the history.
                            int index = popupTable.getSelectionIndex();

                            // Popup rows follow currentProposals, since that list is the array the
                            // provider last returned, in the same order. The history rows come
                            // first, after the typed input's row unless in pure search mode.
                            int first = pureSearch ? 0 : 1;
                            if(index >= first && index < currentProposals.size() && history != null && index < first + history.size()) {
                                history.remove(currentProposals.get(index).getContent());
                                // Dropping the cache makes the next getProposals call reread the
                                // history, so the removed entry no longer shows.
                                histContents = null;
                            }
                        }
                        catch(Exception ex) {
                            // The private JFace fields may be missing or of another type. On any
                            // failure this feature turns off instead of throwing out of the key
                            // handler.
                            internalProposalTableAccessFailed = true;
                        }
                    }
            }

        });
    }

    public void setPureSearch(boolean pureSearch) {
        this.pureSearch = pureSearch;
    }

    public boolean isPureSearch() {
        return pureSearch;
    }

    public void confirm() {
        record();
    }

    /**
     * Blank text is never recorded, and nothing happens when there is no history.
     */
    private void record() {
        if(history != null) {
            String text = wtext.getText();
            if(!Strings.isBlank(text)) {
                history.record(text);
            }
        }
    }

    public boolean isProposalPopupOpen() {
        return cpa.isProposalPopupOpen();
    }

    public void setContentDescriptionProvider(IContentDescriptionProvider contentDescriptionProvider) {
        this.contentDescriptionProvider = contentDescriptionProvider;
    }

    public void setExtras(Collection<String> extras) {
        this.extras = extras;
    }

    public void setHistory(TextHistory history) {
        this.history = history;
        this.histContents = null;
    }

    /**
     * Needs a non-null history. The result stays cached until setHistory or a DEL removal clears
     * it.
     */
    private List<String> getHistoryContents() {
        if(histContents == null) {
            histContents = history.getAll();
        }
        return histContents;
    }

    public Text getWidget() {
        return wtext;
    }

    /**
     * @see {@link org.eclipse.swt.widgets.Text#getText()}
     */
    public String getText() {
        return wtext.getText();
    }

    /**
     * @see {@link org.eclipse.swt.widgets.Text#setText(String)}
     */
    public void setText(String content) {
        wtext.setText(content);
    }

    /**
     * @see {@link org.eclipse.swt.widgets.Text#selectAll()}
     */
    public void selectAll() {
        wtext.selectAll();
    }

    private class ProposalProvider implements IContentProposalProvider {
        public ProposalProvider() {
        }

        @Override
        public IContentProposal[] getProposals(String contents, int position) {
            // When the whole text is selected, as after selectAll, it is ignored as a filter and
            // the empty string is used, because typing would replace the selection anyway.
            String input = "";
            if(wtext.getSelectionCount() != contents.length())
                input = contents;  // "" if everything selected

            // case-insensitive
            StarMatcher m = new StarMatcher(input);

            // Final order: matching history entries in reverse of getAll order, then matching
            // extras in their own order, then the typed input put in front unless in pure search
            // mode.
            List<IContentProposal> r = new ArrayList<>();
            if(history != null) {
                // each history entry is inserted first, reversing the history order
                for(String s: getHistoryContents()) 
                    if(m.matches(s))
                        r.add(0, new ContentProposalODD(s));
            }

            if(extras != null)
                for(String s: extras) 
                    if(m.matches(s))
                        r.add(new ContentProposalODD(s));

            // With no match, null is returned before the input row is added, so the typed input is
            // never offered on its own.
            if(r.isEmpty()) {
                currentProposals = r;
                return null;
            }
            if(!pureSearch)
                r.add(0, new ContentProposalODD(input, "", input.length()));

            currentProposals = r;
            return r.toArray(new IContentProposal[r.size()]);
        }

    }

    private static class ProposalListener implements IContentProposalListener, IContentProposalListener2 {
        public void proposalPopupOpened(ContentProposalAdapter adapter) {
        }

        public void proposalPopupClosed(ContentProposalAdapter adapter) {
        }

        public void proposalAccepted(IContentProposal proposal) {
        }
    }

    /**
     * Not static, so getDescription can reach the widget's contentDescriptionProvider. The label
     * defaults to the content and the cursor to the end of the content.
     */
    class ContentProposalODD implements IContentProposal {
        String content, label;
        int cursorPosition;

        public ContentProposalODD(String content) {
            this(content, content);
        }

        public ContentProposalODD(String content, String label) {
            this(content, label, content.length());
        }

        public ContentProposalODD(String content, String label, int cursorPosition) {
            this.content = content;
            this.label = label;
            this.cursorPosition = cursorPosition;
        }

        @Override
        public String getContent() {
            return this.content;
        }

        @Override
        public String getLabel() {
            return this.label;
        }

        @Override
        public int getCursorPosition() {
            return this.cursorPosition;
        }

        /**
         * JFace shows a non-null description in a secondary info popup next to the selected row;
         * null shows none.
         */
        @Override
        public String getDescription() {
            return contentDescriptionProvider == null ? null : contentDescriptionProvider.generate(this.content);
        }
    }

    private void customizeInfoPop() {
        if(customizedInfoPop)
            return;

        try {
            Object popup = ReflectionHelper.get2(
                    cpa.getClass().getDeclaredField("popup"),
                    cpa);
            if(popup == null)
                return;
            Object infoPopup = ReflectionHelper.get2(
                    popup.getClass().getDeclaredField("infoPopup"),
                    popup);
            if(infoPopup == null)
                return;
            Text text = (Text) ReflectionHelper.get2(
                    infoPopup.getClass().getDeclaredField("text"),
                    infoPopup);
            if(text == null)
                return;

            text.setFont(UIUtil.getCodeFont());  // customize popup info panel text to use code font
        }
        catch(Exception e) {
        }
        customizedInfoPop = true;
    }
}
