/*
 * Drives the main toolbar's omnibox the way a user would. A jar holding one class and a three-line
 * text file are opened once; each query is typed into the box's text field, and Ctrl+Space raises
 * the proposal popup, whose table the tests read. Choosing a proposal means pressing the down
 * arrow until its row is selected and then Enter. The tests then check which unit part became
 * active and at which address. The units and the project are static and shared by every test, so a
 * test that changes the project, such as by adding a comment, must undo it.
 */
package com.callerio.jeb.rcpclient.omnibox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.impl.Comment;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The omnibox of the main window's toolbar, on a .jar of our own and a text file.
 */
class OmnifindTest extends ClientTestBase {
    /**
     * Set once in openFiles and shared by all tests; the jar unit is cast to the interactive kind
     * so comments can be set and addresses read on it.
     */
    static IInteractiveUnit jarUnit;
    static IUnit textUnit;
    static Omnifind omnibox;
    /**
     * The omnibox's text field, into which queries are typed and keys are sent.
     */
    static StyledText box;

    @BeforeAll
    static void openFiles() throws Exception {
        // The jar holds one class, Zebulon, in package omnipkg, so its addresses all start with
        // Lomnipkg/Zebulon;. Its field, method and string literal give the queries quagga, gallop
        // and stallion one distinct target each.
        jarUnit = (IInteractiveUnit)open(jar("omnipkg", new String[][] {{"Zebulon",
                "public class Zebulon { int quaggaCount; public String gallop() { return \"trotting-stallion\"; } }"}}));
        File text = new File(home, "omninotes.txt");
        // The marmoset line sits between a first and a last line, so the later tests can cover
        // matches in the middle and at each end of the file.
        Files.writeString(text.toPath(), "alpha line\nthe marmoset sleeps here\nomega line");
        textUnit = open(text);
        omnibox = RcpClientContext.getInstance().getOmnibox();
        box = find(omnibox, StyledText.class);
    }

    /** Types the query in the omnibox and shows the proposals: the popup's list. */
    private static Table search(String query) {
        // The focus must be in the omnibox before the key is sent, or Ctrl+Space goes to whatever
        // control had it.
        omnibox.setFocus();
        box.setText(query);
        key(box, ' ', SWT.CTRL, ' ');
        // The popup is a child shell of the main window; the first visible one holding a table is
        // taken as the proposal list.
        for(Shell s : mainShell.getShells()) {
            if(s.isVisible() && find(s, Table.class) != null) {
                return find(s, Table.class);
            }
        }
        // Reached when no such shell is open, for example when the key did not open the assistant.
        throw new AssertionError("no proposals shown");
    }

    /** Searches, then hits Enter on the first proposal that starts with the text. */
    private static void choose(String query, String proposal) {
        Table table = search(query);
        int row = 0;
        // Finds the first row whose text starts with the proposal. If none does, getItem is called
        // past the last row and throws, which fails the test.
        while(!table.getItem(row).getText().startsWith(proposal)) {
            row++;
        }
        // Starting from the first row, pressing the down arrow row times selects the wanted one;
        // for example, row 2 takes two presses.
        for(int i = 0; i < row; i++) {
            key(box, SWT.ARROW_DOWN, 0, (char)0);
        }
        key(box, SWT.CR, 0, '\r');
    }

    private static UnitPartManager activeUnitPart() {
        PartManager pm = RcpClientContext.getInstance().getPartManager();
        return pm.getUnitPartManager(pm.getActivePart());
    }

    @Test
    void codeItemsAreFoundAndEnterGoesToThem() {
        // Each case holds a query, the prefix of the proposal to pick, and the address expected
        // afterwards. The lowercase queries still find Zebulon and gallop. The stallion query
        // matches the string literal, and Enter lands at offset +0 inside gallop rather than on
        // the method itself.
        String[][] cases = {{"zebulon", "Lomnipkg/Zebulon;", "Lomnipkg/Zebulon;"},
                {"gallop", "Lomnipkg/Zebulon;->gallop()Ljava/lang/String;",
                        "Lomnipkg/Zebulon;->gallop()Ljava/lang/String;"},
                {"quagga", "Lomnipkg/Zebulon;->quaggaCount:I", "Lomnipkg/Zebulon;->quaggaCount:I"},
                {"stallion", "trotting-stallion", "Lomnipkg/Zebulon;->gallop()Ljava/lang/String;+0"}};
        for(String[] c : cases) {
            choose(c[0], c[1]);
            UnitPartManager upm = activeUnitPart();
            // Every code proposal must open the jar's own part, not another unit.
            assertSame(jarUnit, upm.getUnit());
            assertEquals(c[2], upm.getActiveFragment().getActiveAddress(AddressConversionPrecision.FINE));
        }
    }

    @Test
    void commentsAndFavoritesAreFound() {
        String method = "Lomnipkg/Zebulon;->gallop()Ljava/lang/String;";
        // The comment and the favorite both contain okapi, so one query returns both.
        jarUnit.getCommentManager().setComment(method, new Comment("feeds the okapi", null));
        RcpClientContext.getInstance().getOpenedProject().getBookmarkManager().set(jarUnit, method, "okapi stable");
        try {
            Table table = search("okapi");
            // The favorite is listed first and the comment second; Enter with no arrow press
            // therefore picks the favorite, which leads to the method.
            assertTrue(table.getItem(0).getText().startsWith("Favorite: okapi stable"));
            assertTrue(table.getItem(1).getText().startsWith("feeds the okapi"));
            key(box, SWT.CR, 0, '\r');
            assertEquals(method, activeUnitPart().getActiveFragment().getActiveAddress(AddressConversionPrecision.FINE));
        }
        finally {
            // other tests list the project's comments
            jarUnit.getCommentManager().setComment(method, null);
        }
    }

    /**
     * Focusing the project explorer first makes sure the text unit's part is not already active,
     * so it is Enter that makes it active.
     */
    @Test
    void aUnitAndALineOfItsTextAreFoundAndEnterOpensTheUnit() {
        // The first case picks the unit itself, whose proposal begins with its name and a dash.
        // The second picks a line of its text, and either must open the text unit.
        for(String[] c : new String[][] {{"omninotes", "omninotes.txt - "}, {"marmoset", "the marmoset sleeps here"}}) {
            PartManager pm = RcpClientContext.getInstance().getPartManager();
            pm.focus(pm.getPartById("projectExplorer"));
            choose(c[0], c[1]);
            assertSame(textUnit, activeUnitPart().getUnit());
        }
    }

    @Test
    void aCommandIsFoundAndEnterRunsIt() {
        choose("navigation history", "Handler: Show Navigation History");
        // The proposal runs the command, and the command's effect is seen as the navigation
        // history part becoming the active one.
        assertEquals("navigationHistory", RcpClientContext.getInstance().getPartManager().getActivePart().getElementId());
    }

    @Test
    void theChosenProposalsDescriptionIsShownFormatted() {
        search("quagga");
        List<String> shown = new ArrayList<>();
        // The description appears in a separate shell that may show up later, so the loop polls
        // until a visible shell other than the main one shows text starting with Entry.
        waitFor(() -> {
            for(Shell s : display.getShells()) {
                StyledText text = s.isVisible() && s != mainShell ? find(s, StyledText.class) : null;
                if(text != null && text.getText().startsWith("Entry")) {
                    shown.add(text.getText());
                    return true;
                }
            }
            return false;
        });
        // No angle bracket may remain, so the description's markup has been rendered rather than
        // shown as raw text.
        assertTrue(shown.get(0).startsWith("Entry: Field") && !shown.get(0).contains("<"), shown.get(0));
        // Esc closes the popup so that it does not stay open for the next test.
        key(box, SWT.ESC, 0, (char)0x1B);
    }

    @Test
    void aCommandIsOfferedAndRunOnTheActivePart() {
        PartManager pm = RcpClientContext.getInstance().getPartManager();
        pm.focus(pm.getPartById("projectExplorer"));
        assertFalse(menuItem("Action", "Decompile").getEnabled());
        assertTrue(openPart(jarUnit).setActiveAddress("Lomnipkg/Zebulon;", null, false, true));
        assertTrue(Stream.of(search("decompile").getItems()).anyMatch(i -> i.getText().equals("Handler: Decompile")));
        // The first search only checks that the command is listed; its popup is closed before
        // choose opens a new one and runs the command.
        key(box, SWT.ESC, 0, (char)0x1B);
        choose("decompile", "Handler: Decompile");
        assertSame(DecompilerHelper.getDecompiler((ICodeUnit)jarUnit).getDecompiledUnit("Lomnipkg/Zebulon;"),
                activeUnitPart().getUnit());
    }

    @Test
    void nothingToFindSaysSo() {
        Table table = search("no such thing in here");
        // the list shows only the assistant's empty entry, and the status line the count
        assertEquals(1, table.getItemCount());
        assertEquals("no proposals", table.getItem(0).getText());
        // The popup shell's status label reports the count as 0 entries.
        assertTrue(findAll(table.getShell(), Label.class).stream().anyMatch(l -> l.getText().trim().equals("0 entries")));
        key(box, SWT.ESC, 0, (char)0x1B);
    }

    @Test
    void theEditMenuAndItsAcceleratorsFocusTheOmniboxAndEscapeGivesTheFocusBack() {
        PartManager pm = RcpClientContext.getInstance().getPartManager();
        // Opens and activates a part for the text unit; this is the part that Esc must give the
        // focus back to.
        IMPart part = pm.create(textUnit, true);
        // the focus goes to a control of the active window: a test before may have left none active
        mainShell.forceActive();
        select("Edit", "Focus Omnibox");
        waitFor(() -> box.isFocusControl());

        // The Esc key is simulated as a traverse event, which is how SWT delivers Escape to a text
        // control.
        Event esc = new Event();
        esc.detail = SWT.TRAVERSE_ESCAPE;
        box.notifyListeners(SWT.Traverse, esc);
        waitFor(() -> !box.isFocusControl());
        assertSame(part, pm.getActivePart());
        Control focus = display.getFocusControl();
        // Walks up from the focused control to the part's active fragment. Reaching it shows the
        // focus went back inside that part and not just to some control.
        while(focus != null && focus != pm.getUnitPartManager(part).getActiveFragment()) {
            focus = focus.getParent();
        }
        assertTrue(focus != null);

        // the extra accelerator, Ctrl+Shift+F, from the part
        Event e = new Event();
        e.keyCode = 'f';
        e.stateMask = SWT.CTRL | SWT.SHIFT;
        // The key is sent to whatever control now has the focus, which is inside the text part, so
        // the shortcut is shown to work from there.
        display.getFocusControl().notifyListeners(SWT.KeyDown, e);
        waitFor(() -> box.isFocusControl());
    }

    /** The lines of the text file that the project's search proposes for the query. */
    private static List<String> textLines(String query) {
        IRuntimeProject prj = RcpClientContext.getInstance().getOpenedProject();
        // Runs the project search without the popup and gathers its proposals at once.
        WorkspaceProposalRecorder recorder = new WorkspaceProposalRecorder(query, 200, prj, new UnitContentsCache(), -1);
        recorder.process();
        List<String> r = new ArrayList<>();
        for(ICompletionProposal p : recorder.getRecords()) {
            // Keeps only the text-document entries of the text file; code or unit proposals for
            // the same query are dropped.
            if(((CP)p).entryType == CP.EntryType.UnitTextDocument && ((CP)p).unit == textUnit) {
                r.add(((CP)p).getStyledDisplayString().getString());
            }
        }
        return r;
    }

    @Test
    void aMatchOnTheFirstOrLastLineShowsTheWholeLine() {
        // The part before the first space-dash-space is the line text; for a match on the first or
        // last line of the file, it must be the whole line.
        assertEquals("alpha line", textLines("pha li").get(0).split(" - ")[0]);
        assertEquals("omega line", textLines("omega l").get(0).split(" - ")[0]);
    }

    @Test
    void aLineShowsItsUnitPathOnce() {
        String path = "omninotes.txt>omninotes.txt";
        // The whole display string is compared, so a repeated unit path would fail the test.
        assertEquals("the marmoset sleeps here - " + path, textLines("marmoset").get(0));
    }
}
