/*
 * Opens a jar compiled from a small class hierarchy in one part, then checks the panels and
 * dialogs that follow the code view's caret: cross-references, overrides, type hierarchy and quick
 * search. Each panel is opened through the Window menu and found by its part id. A test moves the
 * caret with setActiveAddress and then reads the panel's tables or tree, which must already show
 * the new position. Double-clicks are simulated with a table selection followed by a
 * DefaultSelection event, after which the code view's address is checked. The dialog tests queue
 * their checks with later, because open blocks until the dialog closes; the checks press a button
 * to close it.
 */
package com.callerio.jeb.rcpclient.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.events.J;
import com.callerio.jeb.core.events.JebEvent;
import com.callerio.jeb.core.impl.RuntimeProject;
import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.output.IUnitDocumentPresentation;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.impl.Coordinates;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.dialogs.OverridesDialog;
import com.callerio.jeb.rcpclient.dialogs.QuickSearchDialog;
import com.callerio.jeb.rcpclient.dialogs.TypeHierarchyDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The code panels on a .jar compiled from an interface, an abstract base class, two subclasses
 * overriding its methods and a class calling them.
 */
class CodePanelsTest extends ClientTestBase {
    /**
     * Shape is implemented by the abstract Base. Circle overrides both area and name, while Square
     * overrides only area. Main calls describe exactly once, through the Base type. These facts
     * set the expected rows in every test below.
     */
    static final String[][] SOURCES = {
            {"Shape", "public interface Shape { double area(); String name(); }"},
            {"Base", "public abstract class Base implements Shape { public String name() { return \"shape\"; }"
                    + " public String describe() { return name() + \" of area \" + area(); } }"},
            {"Circle", "public class Circle extends Base { double r = 1; public double area() { return 3 * r * r; }"
                    + " public String name() { return \"circle\"; } }"},
            {"Square", "public class Square extends Base { double side = 2; public double area() { return side * side; } }"},
            {"Main", "public class Main { public static void main(String[] args) {"
                    + " Base[] shapes = { new Circle(), new Square() };"
                    + " for(Base s : shapes) { System.out.println(s.describe()); } } }"}};

    static IInteractiveUnit unit;
    /**
     * The manager of the part that openJar creates for the jar; caret and the address checks use
     * its active fragment.
     */
    static UnitPartManager upm;

    @BeforeAll
    static void openJar() throws Exception {
        unit = (IInteractiveUnit)open(jar("shapes", SOURCES));
        RcpClientContext context = RcpClientContext.getInstance();
        // Creates and activates a part for the unit; the panels follow the caret of this part.
        upm = context.getPartManager().getUnitPartManager(context.getPartManager().create(unit, true));
    }

    private static Control panel(String menuItem, String id) {
        select("Window", menuItem);
        PartManager pm = RcpClientContext.getInstance().getPartManager();
        // Reads the control straight off the part's item, which is why the part is cast to
        // PartManager.MPart.
        return ((PartManager.MPart)pm.getPartById(id)).item.getControl();
    }

    /** Moves the caret of the unit's code view to the address, from the top of the text. */
    private static void caret(String address) {
        // Resetting the caret to offset 0 first means every call starts from the same place,
        // whatever an earlier test left behind.
        find(upm.getActiveFragment(), StyledText.class).setCaretOffset(0);
        // Fails the test at once if the address cannot be reached, rather than leaving the panels
        // showing an older position.
        assertTrue(upm.setActiveAddress(address, null, true, true));
    }

    /**
     * The text of one column, from top to bottom; an empty table gives an empty list.
     */
    private static List<String> column(Table table, int index) {
        List<String> r = new ArrayList<>();
        for(int i = 0; i < table.getItemCount(); i++) {
            r.add(table.getItem(i).getText(index));
        }
        return r;
    }

    @Test
    void crossReferencesFollowTheCaret() {
        Control view = panel("Show Cross-References", "crossReferences");
        caret("Lshapes/Base;->describe()Ljava/lang/String;");
        Table table = find(view, Table.class);
        // Main.main is the only caller of describe, so there is exactly one row. Column 0 is its
        // address, column 1 the method name and column 2 the kind of reference.
        assertEquals(1, table.getItemCount());
        assertTrue(table.getItem(0).getText(0).startsWith("Lshapes/Main;->main([Ljava/lang/String;)V+"));
        assertEquals("main", table.getItem(0).getText(1));
        assertEquals("call", table.getItem(0).getText(2));

        // a double-click goes to the reference
        String address = table.getItem(0).getText(0);
        table.setSelection(0);
        table.notifyListeners(SWT.DefaultSelection, new Event());
        // The double-click must put the code view at exactly the address listed in the row.
        assertEquals(address, upm.getActiveFragment().getActiveAddress(AddressConversionPrecision.FINE));
    }

    @Test
    void aClosedCrossReferencesPanelIsNoLongerToldOfTheProject() {
        Control view = panel("Show Cross-References", "crossReferences");
        caret("Lshapes/Base;->describe()Ljava/lang/String;");
        Text source = find(view, Text.class);
        ((PartManager.MPart)RcpClientContext.getInstance().getPartManager().getPartById("crossReferences")).item.dispose();
        RuntimeProject prj = (RuntimeProject)RcpClientContext.getInstance().getOpenedProject();
        // Sends a project unload event after the panel is closed. The source field must still hold
        // the last address, showing the closed panel no longer reacts to the project.
        prj.notifyListeners(new JebEvent(J.ProjectUnloaded, prj));
        assertEquals("Lshapes/Base;->describe()Ljava/lang/String;", source.getText());
    }

    @Test
    void overridesFollowTheCaret() {
        Control view = panel("Show Overrides", "overrides");
        caret("Lshapes/Base;->name()Ljava/lang/String;");
        List<Table> tables = findAll(view, Table.class);
        // The first table lists what the method overrides or implements, and the second lists what
        // overrides it. Base.name comes from Shape and is overridden only by Circle, because
        // Square has no name.
        assertEquals(List.of("Lshapes/Shape;->name()Ljava/lang/String;"), column(tables.get(0), 0));
        assertEquals(List.of("Lshapes/Circle;->name()Ljava/lang/String;"), column(tables.get(1), 0));

        caret("Lshapes/Shape;->area()D");
        // Shape.area is declared in an interface, so nothing sits above it. Both subclasses
        // implement it; they are sorted because their order in the table is not what the test
        // checks.
        assertEquals(List.of(), column(tables.get(0), 0));
        assertEquals(List.of("Lshapes/Circle;->area()D", "Lshapes/Square;->area()D"),
                column(tables.get(1), 0).stream().sorted().toList());
    }

    @Test
    void typeHierarchyFollowsTheCaret() {
        Control view = panel("Show Type Hierarchy", "typeHierarchy");
        caret("Lshapes/Base;->describe()Ljava/lang/String;");
        // The tree's root is Object, and Base is its first child.
        TreeItem root = find(view, Tree.class).getItem(0);
        assertEquals("Object", root.getText(0));
        TreeItem base = root.getItem(0);
        assertEquals("shapes.Base", base.getText(1));
        assertEquals(List.of("Circle", "Square"),
                Stream.of(base.getItems()).map(i -> i.getText(0)).sorted().toList());
        // the tables show the selected class, Base
        List<Table> tables = findAll(view, Table.class);
        assertEquals(List.of("Shape"), column(tables.get(0), 0));
        // The methods table lists Base's constructor and its two methods in that order; the
        // abstract area inherited from Shape is not among them.
        assertEquals(List.of("<init>", "name", "describe"), column(tables.get(1), 0));
    }

    @Test
    void quickSearchFindsTextAndGoesThere() {
        Control view = panel("Quick Search", "quickSearch");
        find(view, Text.class).setText("describe");
        Table table = find(view, Table.class);
        // The search runs asynchronously, so the test waits for the status label to report
        // completion before reading the table.
        waitFor(() -> findAll(view, Label.class).stream()
                .anyMatch(l -> l.getText().endsWith("(completed)")));
        // the call in Main.main
        int row = -1;
        // Column 1 holds the matched text. The call instruction in Main.main is picked out of
        // other matches such as the method's declaration, and the last matching row is kept.
        for(int i = 0; i < table.getItemCount(); i++) {
            if(table.getItem(i).getText(1).contains("call Lshapes/Base;->describe()")) {
                row = i;
            }
        }
        String address = table.getItem(row).getText(4);
        table.setSelection(row);
        table.notifyListeners(SWT.DefaultSelection, new Event());
        assertEquals(address, upm.getActiveFragment().getActiveAddress(AddressConversionPrecision.FINE));
        StyledText text = find(upm.getActiveFragment(), StyledText.class);
        // The caret's line in the code view must contain the same call, so the view really moved
        // to the match and not just to a nearby address.
        assertTrue(text.getLine(text.getLineAtOffset(text.getCaretOffset())).contains("call Lshapes/Base;->describe()"));
    }

    @Test
    void overridesDialogShowsTheSourceMethod() {
        OverridesDialog dlg = new OverridesDialog(mainShell, RcpClientContext.getInstance());
        // Circle.area is the source method.
        dlg.setSource(unit, null, 0, "Lshapes/Circle;->area()D");
        List<List<String>> shown = new ArrayList<>();
        // Runs while the dialog is open. It copies column 0 of each table, then presses the button
        // that closes the dialog with the legacy return code.
        later(() -> {
            Control shell = JebDialog.getInstance(OverridesDialog.class).getShell();
            for(Table t : findAll(shell, Table.class)) {
                shown.add(column(t, 0));
            }
            press(shell, "Legacy Dialog ...");
        });
        assertEquals(OverridesDialog.RETCODE_OPEN_LEGACY_DIALOG, dlg.open());
        // Circle.area implements Shape.area, and no class overrides it, so the second table is
        // empty.
        assertEquals(List.of(List.of("Lshapes/Shape;->area()D"), List.of()), shown);
    }

    @Test
    void typeHierarchyDialogShowsTheSourceClass() {
        TypeHierarchyDialog dlg = new TypeHierarchyDialog(mainShell, RcpClientContext.getInstance());
        dlg.setSource(unit, null, 0, "Lshapes/Square;");
        List<String> shown = new ArrayList<>();
        later(() -> {
            Control shell = JebDialog.getInstance(TypeHierarchyDialog.class).getShell();
            // Square sits three levels down, under Object and then Base.
            TreeItem square = find(shell, Tree.class).getItem(0).getItem(0).getItem(0);
            shown.add(square.getText(0));
            // The third table lists Square's fields, of which side is the only one.
            shown.addAll(column(findAll(shell, Table.class).get(2), 0));
            press(shell, "Close");
        });
        assertEquals(TypeHierarchyDialog.RETCODE_OKAY, dlg.open());
        assertEquals(List.of("Square", "side"), shown);
    }

    @Test
    void quickSearchDialogSearchesTheChosenScope() {
        // Takes the document of the unit's last presentation; the jar unit has just one.
        ITextDocument doc = null;
        for(IUnitDocumentPresentation pres : unit.getFormatter().getPresentations()) {
            doc = (ITextDocument)pres.getDocument();
        }
        QuickSearchDialog dlg = new QuickSearchDialog(mainShell, RcpClientContext.getInstance());
        // The source is set three times, from the project down to a position in the document; the
        // dialog starts at the Circle anchor.
        dlg.setSource(RcpClientContext.getInstance().getOpenedProject());
        dlg.setSource((IUnit)unit);
        dlg.setSource(doc, new Coordinates(doc.addressToCoordinates("Lshapes/Circle;").getAnchorId()));
        dlg.setSearchString("circ?e");
        List<String> shown = new ArrayList<>();
        later(() -> {
            Control shell = JebDialog.getInstance(QuickSearchDialog.class).getShell();
            waitFor(() -> findAll(shell, Label.class).stream()
                    .anyMatch(l -> l.getText().endsWith("(completed)")));
            // the search starts at the caret: the Circle class first, then wraps around
            shown.addAll(column(find(shell, Table.class), 1));
            // the unit has this one document: the same matches, from its top
            Button unitScope = button(shell, "Current Unit");
            unitScope.setSelection(true);
            // Setting the radio button does not fire its listener by itself, so the event is sent
            // to make the dialog run the search again with that scope.
            unitScope.notifyListeners(SWT.Selection, new Event());
            waitFor(() -> findAll(shell, Label.class).stream()
                    .anyMatch(l -> l.getText().endsWith("(completed)")));
            // Appends the match count for the unit scope after the earlier rows.
            shown.add(String.valueOf(find(shell, Table.class).getItemCount()));
            press(shell, "Close");
        });
        assertEquals(QuickSearchDialog.RETCODE_OKAY, dlg.open());
        // At least three matches plus the count. The first match must be the Circle class
        // declaration because the search begins at the caret.
        assertTrue(shown.size() >= 4 && shown.get(0).startsWith(".class public Lshapes/Circle;"), shown.toString());
        // The unit scope must find exactly as many matches as the first search, since the unit has
        // only one document.
        assertEquals(String.valueOf(shown.size() - 1), shown.get(shown.size() - 1));
    }
}
