package com.callerio.jeb.rcpclient.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.properties.impl.PropertyDefinitionManager;
import com.callerio.jeb.core.properties.impl.PropertyManager;
import com.callerio.jeb.core.properties.impl.PropertyTypeBoolean;
import com.callerio.jeb.core.properties.impl.PropertyTypeInteger;
import com.callerio.jeb.core.properties.impl.PropertyTypePath;
import com.callerio.jeb.core.properties.impl.PropertyTypeSelection;
import com.callerio.jeb.core.properties.impl.PropertyTypeString;
import com.callerio.jeb.core.units.code.DecompilationContext;
import com.callerio.jeb.core.units.code.DecompilationOptions;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.android.IDexDecompilerUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.DialogDriver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The properties dialog over a property manager with definitions of each type in two namespaces,
 * and the decompiler's one over the settings of a code unit's decompiler.
 */
class PropertiesDialogTest extends ClientTestBase {
    private PropertyManager pm;
    private PropertiesDialog dlg;
    /**
     * Holds what open returned in typeFontSizeAndPress, for the test to assert after the helper
     * returns.
     */
    private boolean opened;

    @BeforeEach
    void createProperties() {
        // Each definition takes a region, a name, a type with its default, a description and a
        // final int. That int is 0 for the definitions the first test expects shown and 1 for the
        // ones it expects hidden.
        PropertyDefinitionManager root = new PropertyDefinitionManager();
        PropertyDefinitionManager ui = new PropertyDefinitionManager(root, "ui", null, 0);
        ui.addDefinition("", "ShowToolbar", new PropertyTypeBoolean(true), "Show the toolbar", 0);
        // A range of 6 to 40 with default 10; the out-of-bounds test types 41.
        ui.addDefinition("", "FontSize", new PropertyTypeInteger(6, 40, 10), "In points", 0);
        // The entries have ids 1 and 2, with 1 as the default, so the combo starts on "light", and
        // picking index 1 stores id 2.
        ui.addDefinition("", "Theme", new PropertyTypeSelection(List.of(new PropertyTypeSelection.E(1, "light", null),
                new PropertyTypeSelection.E(2, "dark", "light text")), 1), null, 0);
        PropertyDefinitionManager engine = new PropertyDefinitionManager(root, "engine", null, 0);
        engine.addDefinition("", "Banner", new PropertyTypeString("hi"), null, 0);
        engine.addDefinition("", "PluginsFolder", new PropertyTypePath("/tmp"), null, 0);
        engine.addDefinition("advanced", "Secret", new PropertyTypeBoolean(false), null, 1);
        // A namespace holding only a hidden definition, which the first test expects left out of
        // the tree.
        new PropertyDefinitionManager(root, "internal", null, 0).addDefinition("", "Key", new PropertyTypeString(""),
                null, 1);
        pm = new PropertyManager(root);
        dlg = new PropertiesDialog(mainShell, "Options", pm);
    }

    /** Shows the namespace, picked in the tree as a click does. */
    private void show(String region) {
        Tree tree = find(dlg.getShell(), Tree.class);
        // Only the direct children of the root item are searched, so region must be a namespace
        // name.
        for(TreeItem item : tree.getItem(0).getItems()) {
            if(item.getText().equals(region)) {
                tree.setSelection(item);
                Event e = new Event();
                e.item = item;
                // SWT does not send Selection for setSelection, so the event is sent with its item
                // set, which the dialog needs in order to show that namespace.
                tree.notifyListeners(SWT.Selection, e);
            }
        }
    }

    private <T extends Control> List<T> shown(Class<T> type) {
        // Searching only inside the PDMView keeps the tree and the dialog's buttons out, so index
        // 0 is the first control of the property view.
        return findAll(find(dlg.getShell(), PDMView.class), type);
    }

    private static void click(Button b) {
        b.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    void editsInEachNamespaceAreCommittedOnOk() {
        List<Object> seen = new ArrayList<>();
        later(() -> {
            TreeItem rootItem = find(dlg.getShell(), Tree.class).getItem(0);
            seen.add(rootItem.getText());
            for(TreeItem item : rootItem.getItems()) {
                // The expected order is engine then ui, not the order in which they were created.
                seen.add(item.getText());
            }
            show("ui");
            Button toolbar = shown(Button.class).get(0);
            Text fontSize = shown(Text.class).get(0);
            Combo theme = shown(Combo.class).get(0);
            seen.addAll(List.of(toolbar.getSelection(), fontSize.getText(), theme.getText()));
            toolbar.setSelection(false);
            // setSelection alone sends no event, so the click is fired for the dialog to record
            // the change.
            click(toolbar);
            // Text.setText sends Modify in SWT, so no event needs to be fired by hand here.
            fontSize.setText("12");
            theme.select(1);
            // Combo.select sends no Modify, so one is fired for the theme change to be recorded.
            theme.notifyListeners(SWT.Modify, new Event());

            show("engine");
            List<Text> texts = shown(Text.class);
            // engine shows two Text fields, Banner and PluginsFolder; the hidden Secret is not
            // among them.
            seen.addAll(List.of(texts.size(), texts.get(0).getText(), texts.get(1).getText()));
            texts.get(0).setText("hello");
            texts.get(1).setText("/opt/plugins");
            press(dlg, SWT.OK);
        });
        assertTrue(dlg.open());
        // the namespace holding only internal properties is left out; internal properties too
        assertEquals(List.of("root", "engine", "ui", true, "10", "light", 2, "hi", "/tmp"), seen);
        assertFalse(pm.getBoolean(".ui.ShowToolbar"));
        assertEquals(12, pm.getInteger(".ui.FontSize"));
        assertEquals(2, pm.getInteger(".ui.Theme"));
        assertEquals("hello", pm.getString(".engine.Banner"));
        assertEquals("/opt/plugins", pm.getString(".engine.PluginsFolder"));
    }

    /**
     * Types the font size, presses the dialog's button, then OK in the message box of that title.
     *
     * @return the texts of the message box
     */
    private List<String> typeFontSizeAndPress(String fontSize, int button, String box) {
        List<String> messages = new ArrayList<>();
        later(() -> {
            show("ui");
            shown(Text.class).get(0).setText(fontSize);
            // The handler for the message box is registered before the press that opens it; it
            // presses OK and collects the box's texts.
            DialogDriver.shell(display, box, null, "OK", messages);
            press(dlg, button);
        });
        opened = dlg.open();
        return messages;
    }

    @Test
    void filtersPickTheNamespacesAndDefinitionsShown() {
        // With these filters, the tree lists only engine and internal, and engine shows only its
        // "advanced" region.
        dlg.setFilters("advanced", 1, 0);
        List<Object> seen = new ArrayList<>();
        later(() -> {
            for(TreeItem item : find(dlg.getShell(), Tree.class).getItem(0).getItems()) {
                seen.add(item.getText());
            }
            show("engine");
            seen.add(find(find(dlg.getShell(), PDMView.class), Group.class).getText());
            // Only check buttons are counted, so other buttons in the view do not change the
            // number.
            seen.add(shown(Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).count());
            seen.add(shown(Text.class).size());
            press(dlg, SWT.CANCEL);
        });
        assertFalse(dlg.open());
        // The 1L is a long because Stream.count returns one, while the 0 from List.size is an int.
        assertEquals(List.of("engine", "internal", "Advanced properties", 1L, 0), seen);
    }

    @Test
    void cancelledAndOutOfBoundsValuesAreNotSet() {
        // One pending edit makes Cancel ask first, with the number of changes in the question;
        // after OK in that box, open gives false.
        assertTrue(typeFontSizeAndPress("12", SWT.CANCEL, "Cancel update")
                .contains("Are you sure you want to cancel the property changes? (1 change)"));
        assertFalse(opened);
        // The first dialog is closed by now, so a new one is built over the same manager.
        dlg = new PropertiesDialog(mainShell, "Options", pm);
        // 41 is above the definition's maximum of 40, so OK brings up a warning and the stored
        // value stays at its default of 10.
        assertTrue(typeFontSizeAndPress("41", SWT.OK, "Warning").contains("Illegal value for property: .ui.FontSize"));
        assertTrue(opened);
        assertEquals(10, pm.getInteger(".ui.FontSize"));
    }

    @Test
    void applyCommitsAndResetRestoresTheDefaults() {
        dlg.setShowApplyButton(true);
        List<Object> seen = new ArrayList<>();
        later(() -> {
            show("ui");
            Text fontSize = shown(Text.class).get(0);
            fontSize.setText("20");
            // Presses the button with that id, which the apply option adds. The seen list expects
            // 20 to be stored while the dialog is still open.
            press(dlg, 1 << 29);
            seen.add(pm.getInteger(".ui.FontSize"));
            // The handler is registered before the reset, whose confirmation it answers with Yes.
            DialogDriver.shell(display, "Warning", null, "Yes", new ArrayList<>());
            press(find(dlg.getShell(), PDMView.class), "Reset to Defaults");
            // After the reset both the manager and the field show the default 10.
            seen.addAll(List.of(pm.getInteger(".ui.FontSize"), fontSize.getText()));
            // nothing is left to commit: the dialog closes without asking
            press(dlg, SWT.CANCEL);
        });
        assertFalse(dlg.open());
        assertEquals(List.of(20, 10, "10"), seen);
    }

    /** Decompiles two classes, the first one taking 20 ms; gives back the addresses that failed. */
    private static List<String> decompileSlowly(IDexDecompilerUnit decomp) {
        DecompilationContext ctx = new DecompilationContext(DecompilationOptions.Builder.newInstance()
                .callback((current, total) -> sleep()).build());
        decomp.decompileClasses(List.of("Ldecprops/A;", "Ldecprops/B;"), ctx);
        return ctx.getFailedAddresses();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        }
        catch(InterruptedException e) {
            // An interrupt fails the test instead of shortening the delay unnoticed.
            throw new AssertionError(e);
        }
    }

    @Test
    void decompilerTimeLimitSetInTheDialogStopsTheNextBatch() throws Exception {
        ICodeUnit unit = (ICodeUnit)open(
                jar("decprops", new String[][]{{"A", "public class A {}"}, {"B", "public class B {}"}}));
        IDexDecompilerUnit decomp = (IDexDecompilerUnit)DecompilerHelper.getDecompiler(unit);
        assertEquals(List.of(), decompileSlowly(decomp));

        DecompPropertiesDialog decompDlg = new DecompPropertiesDialog(mainShell, "Decompiler", decomp);
        // Starting from false lets the single press below switch the checkbox to true.
        decompDlg.setDoNotReplaceViews(false);
        List<Object> seen = new ArrayList<>();
        later(() -> {
            // opens within the screen, its OK button too
            Button ok = decompDlg.getButtonByStyle(SWT.OK);
            // The OK button's bounds are mapped to display coordinates so that its bottom-right
            // corner can be tested against the screen's client area.
            Rectangle r = display.map(ok.getParent(), null, ok.getBounds());
            assertTrue(display.getClientArea().contains(r.x + r.width - 1, r.y + r.height - 1), r.toString());
            seen.add(find(decompDlg.getShell(), Tree.class).isVisible());
            // The first Text of the property view is the time limit, which starts at "0".
            Text limit = findAll(find(decompDlg.getShell(), PDMView.class), Text.class).get(0);
            seen.add(limit.getText());
            limit.setText("1");
            seen.add(button(decompDlg.getShell(), "Do not replace existing views").getSelection());
            press(decompDlg.getShell(), "Do not replace existing views");
            press(decompDlg, SWT.OK);
        });
        assertTrue(decompDlg.open());
        assertEquals(List.of(false, "0", false), seen);
        assertEquals(Boolean.TRUE, decompDlg.getDoNotReplaceViews());
        assertEquals(List.of("Ldecprops/B;"), decompileSlowly(decomp));
    }
}
