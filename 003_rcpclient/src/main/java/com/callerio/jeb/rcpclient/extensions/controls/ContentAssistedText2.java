/*
 * Builds a single-line JFace text viewer with a content assistant whose own processor produces the
 * proposals. A completion listener keeps a flag set while the popup is open, and the traverse
 * listener reads that flag. Pure-search mode silences the built-in processor and reconfigures the
 * assistant, so only processors added through getContentAssistant contribute. confirm writes to
 * the same history that the proposals read.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.autocomplete2.AbstractCAProcessor;
import com.callerio.jeb.rcpclient.util.TextHistory;
import com.callerio.jeb.util.base.StarMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A one-line text with content assist: as the user types, or on Ctrl+Space, the typed text is
 * proposed first, then the entries of the history (the newest first) and the extra strings that
 * match it, '*' being a wildcard. The description of the selected proposal shows next to the list.
 */
public class ContentAssistedText2 extends Composite {
    /**
     * Auto-activation fires on every printable ASCII character except space, 0x21 through 0x7E.
     * That gives 0x7F - 0x21 = 94 entries, which the static block fills.
     */
    private static final char[] ACTIVATION_CHARS = new char[0x7F - 0x21];
    static {
        for(int i = 0; i < ACTIVATION_CHARS.length; i++) {
            ACTIVATION_CHARS[i] = (char)(0x21 + i);
        }
    }

    private TextViewer viewer;
    private ContentAssistant ca;
    private TextHistory history;
    private Collection<String> extras;
    private IContentDescriptionProvider contentDescriptionProvider;
    private boolean caseSensitive;
    private boolean showingProposals;
    private boolean pureSearch;

    /**
     * @param style SWT.BORDER for a text with a border
     * @param labelText text of a label before the text, may be null
     * @param history the strings entered before, may be null
     * @param displayHelp true to show how to get the proposals under the text
     */
    public ContentAssistedText2(Composite parent, int style, String labelText, TextHistory history,
            boolean displayHelp) {
        super(parent, SWT.NONE);
        this.history = history;
        // With a label there are two columns, and the hint below spans both of them.
        int columns = labelText == null ? 1 : 2;
        UIUtil.setStandardLayout(this, columns, 0, 0);
        if(labelText != null) {
            new Label(this, SWT.NONE).setText(labelText);
        }
        // Only the SWT.BORDER bit of the caller's style is kept; SWT.SINGLE is always added.
        viewer = new TextViewer(this, SWT.SINGLE | (style & SWT.BORDER));
        viewer.setDocument(new Document());
        getWidget().setLayoutData(UIUtil.createGridDataFillHorizontally());

        ca = new ContentAssistant();
        ca.addContentAssistProcessor(new Processor(), IDocument.DEFAULT_CONTENT_TYPE);
        ca.enableAutoActivation(true);
        // descriptions are simple HTML, shown formatted
        ca.setInformationControlCreator(shell -> new DefaultInformationControl(shell, (String)null));
        ca.addCompletionListener(new ICompletionListener() {
            @Override
            public void assistSessionStarted(ContentAssistEvent event) {
                // True from the start of a session until its end, which is what isShowingProposals
                // and the traverse listener report.
                showingProposals = true;
            }

            @Override
            public void assistSessionEnded(ContentAssistEvent event) {
                showingProposals = false;
            }

            @Override
            public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
            }
        });
        ca.install(viewer);

        getWidget().addVerifyKeyListener(e -> {
            // MOD1 is Ctrl on most platforms. Clearing doit keeps the space out of the text.
            if(e.character == ' ' && (e.stateMask & SWT.MOD1) != 0) {
                e.doit = false;
                ca.showPossibleCompletions();
            }
        });
        // while the proposals show, Enter and Escape go to them, not to the dialog
        getWidget().addListener(SWT.Traverse, e -> {
            if(showingProposals && (e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_ESCAPE)) {
                e.doit = false;
            }
        });

        if(displayHelp) {
            Label hint = new Label(this, SWT.WRAP);
            hint.setText("(Hit Ctrl+Space or start typing to see the history and suggestions; '*' is a wildcard)");
            hint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, columns, 1));
        }
    }

    public StyledText getWidget() {
        return viewer.getTextWidget();
    }

    public String getText() {
        return getWidget().getText();
    }

    public void setContentDescriptionProvider(IContentDescriptionProvider contentDescriptionProvider) {
        this.contentDescriptionProvider = contentDescriptionProvider;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * @param extras strings proposed after the history, may be null
     */
    public void setExtras(Collection<String> extras) {
        this.extras = extras;
    }

    public void setHistory(TextHistory history) {
        this.history = history;
    }

    public ContentAssistant getContentAssistant() {
        return ca;
    }

    public boolean isShowingProposals() {
        return showingProposals;
    }

    /**
     * @param pureSearch true when the proposals come only from the processors added to the content
     *            assistant (neither the typed text nor the history); the list then shows even when
     *            empty, with the status line the processors fill, and their proposals' styled texts
     */
    public void setPureSearch(boolean pureSearch) {
        this.pureSearch = pureSearch;
        // All three settings follow the flag both ways, so turning pure search off hides the
        // status line and empty lists again.
        ca.enableColoredLabels(pureSearch);
        ca.setShowEmptyList(pureSearch);
        ca.setStatusLineVisible(pureSearch);
    }

    /**
     * Records the text in the history, unless it is blank.
     */
    public void confirm() {
        // A null history or blank text records nothing; otherwise the text is recorded untrimmed.
        if(history != null && !getText().isBlank()) {
            history.record(getText());
        }
    }

    private class Processor extends AbstractCAProcessor {
        @Override
        public ICompletionProposal[] computeCompletionProposals(ITextViewer v, int offset) {
            if(pureSearch) {
                // Null means this processor adds nothing, while the other processors on the
                // assistant still run.
                return null;
            }
            String input = getText();
            // The whole typed text is the pattern; the second argument is true when case is
            // ignored.
            StarMatcher m = new StarMatcher(input, !caseSensitive, false);
            List<ICompletionProposal> r = new ArrayList<>();
            if(history != null) {
                List<String> entries = history.getAll();
                // Walking from the end of the list gives the last entries first.
                for(int i = entries.size() - 1; i >= 0; i--) {
                    if(m.matches(entries.get(i))) {
                        r.add(new Proposal(entries.get(i)));
                    }
                }
            }
            if(extras != null) {
                // Extras are not checked against the history, so a string found in both appears
                // twice.
                for(String s : extras) {
                    if(m.matches(s)) {
                        r.add(new Proposal(s));
                    }
                }
            }
            if(r.isEmpty()) {
                // With no matches the typed text is not proposed on its own. For example, typing
                // "xyz" with no matching entries opens no list.
                return null;
            }
            // The typed text goes in first, so accepting the first proposal keeps exactly what was
            // typed.
            r.add(0, new Proposal(input));
            return r.toArray(new ICompletionProposal[r.size()]);
        }

        @Override
        public char[] getCompletionProposalAutoActivationCharacters() {
            return ACTIVATION_CHARS;
        }
    }

    /**
     * A proposal replaces the whole text.
     */
    private class Proposal implements ICompletionProposal {
        private String content;

        Proposal(String content) {
            this.content = content;
        }

        @Override
        public void apply(IDocument document) {
            // The whole document is replaced, whatever the offset was.
            document.set(content);
        }

        @Override
        public Point getSelection(IDocument document) {
            // The Point is the caret offset and the selection length. For "abc" it is (3, 0),
            // which puts the caret at the end with nothing selected.
            return new Point(content.length(), 0);
        }

        @Override
        public String getAdditionalProposalInfo() {
            // The description is generated each time the assistant asks for it, not stored in the
            // proposal.
            return contentDescriptionProvider == null ? null : contentDescriptionProvider.generate(content);
        }

        @Override
        public String getDisplayString() {
            return content;
        }

        @Override
        public Image getImage() {
            return null;
        }

        @Override
        public IContextInformation getContextInformation() {
            return null;
        }
    }
}
