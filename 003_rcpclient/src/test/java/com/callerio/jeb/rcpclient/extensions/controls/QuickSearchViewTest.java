/*
 * Runs the quick search view over a text document taken from a file the project processes, and
 * waits for each search by polling the view's last child, a status label whose text ends in
 * "(completed)" once the search is done. The setup points the view at the unit and at the document
 * with no start point, sets a scope id and the search string, so every test starts with one
 * finished search. The tests then check the number of result rows, that the search restarts when
 * the case option changes mid-search, and that the preview does not scroll horizontally when a
 * match is selected.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.input.FileInput;
import com.callerio.jeb.core.output.IUnitDocumentPresentation;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.impl.HexDumpDocument;
import com.callerio.jeb.core.output.text.impl.StaticTextDocument;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A search of a text document with no start point, in a view as wide as the client's windows.
 */
class QuickSearchViewTest extends ClientTestBase {
    Shell shell;
    QuickSearchView view;
    Label info;

    @BeforeEach
    void openView() throws Exception {
        // lines longer than the view is wide, each with one match near its start
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 5; i++) {
            // Every line is "  needle " followed by 300 x's, so the match sits at columns 2 to 7
            // while the line runs far past the 800-pixel view.
            sb.append("  needle ").append("x".repeat(300)).append('\n');
        }
        File f = new File(home, "needles.txt");
        Files.writeString(f.toPath(), sb);
        IUnit unit = RcpClientContext.getInstance().getOpenedProject().processInput(new FileInput(f));
        ITextDocument doc = null;
        // The loop keeps the last presentation that is not a hex dump; if there is none, doc stays
        // null.
        for(IUnitDocumentPresentation pres : unit.getFormatter().getPresentations()) {
            if(!(pres.getDocument() instanceof HexDumpDocument)) {
                doc = (ITextDocument)pres.getDocument();
            }
        }

        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        view = new QuickSearchView(shell, RcpClientContext.getInstance(), true);
        shell.setSize(800, 600);
        shell.open();
        view.setSource(unit);
        view.setSource(doc, null);
        view.setCurrentScopeId(2);
        view.setSearchString("needle");
        // The status label is found by position as the last child, so this depends on the view
        // adding that label last.
        info = (Label)view.getChildren()[view.getChildren().length - 1];
        // Blocks until the first search has finished, so no test starts while results are still
        // arriving.
        waitFor(() -> info.getText().endsWith("(completed)"));
    }

    @AfterEach
    void closeView() {
        shell.dispose();
    }

    @Test
    void eachMatchIsReportedOnce() {
        // Five lines with one "needle" each must give exactly five rows, with no match repeated.
        assertEquals(5, find(view, Table.class).getItemCount());
    }

    @Test
    void tickingCaseSensitiveDuringASearchSearchesAgain() {
        // a document that a search takes a while to go through, with two cases of a word at its end
        view.setSource(new StaticTextDocument(null, "y\n".repeat(300000) + "Haystack\nhaystack\n"), null);
        view.setSearchString("haystack");
        // The 300000 filler lines make the search last long enough for its status to be caught as
        // exactly "Searching...".
        waitFor(() -> info.getText().equals("Searching..."));
        // Ticking Case Sensitive while the search runs must start it again, so that only the
        // lowercase "haystack" matches and the table ends with one row instead of two.
        press(view, "Case Sensitive");
        waitFor(() -> info.getText().endsWith("(completed)"));
        assertEquals(1, find(view, Table.class).getItemCount());
    }

    @Test
    void thePreviewDoesNotScrollToAMatchAlreadyInView() {
        Table table = find(view, Table.class);
        // The Selection event is sent by hand because Table.setSelection does not notify
        // listeners.
        table.setSelection(3);
        table.notifyListeners(SWT.Selection, new Event());
        StyledText preview = find(view, StyledText.class);
        assertEquals("needle", preview.getSelectionText());
        assertTrue(preview.getClientArea().width > 0);
        // The match at column 2 is already visible at horizontal index 0, so the preview must stay
        // unscrolled; the width check shows the preview was really laid out.
        assertEquals(0, preview.getHorizontalIndex());
    }
}
