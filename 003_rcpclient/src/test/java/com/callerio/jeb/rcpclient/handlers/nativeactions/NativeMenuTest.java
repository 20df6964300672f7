/*
 * Tests the Native menu on ELF units built from C source: moving the caret to the entry point and
 * to main, when those two items are enabled, and the plugin dialog. That dialog lists optimizer
 * plugins found in jars in a temporary plugins folder and writes the names of unchecked plugins to
 * a property. Modal dialogs are handled by runnables scheduled with later before select opens
 * them, and one test nests a second later and select to check that opening the dialog twice reuses
 * the same one.
 */
package com.callerio.jeb.rcpclient.handlers.nativeactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.DialogDriver;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

/**
 * The Native menu, on the native code unit of an ELF file built for the test.
 */
class NativeMenuTest extends ClientTestBase {
    private static final String PROGRAM = "int twice(int x) { return 2 * x; }\n"
            + "int main(int argc, char **argv) { return twice(argc); }\n";
    private static final String KEY = ".parsers.native.decomp.ListOfDisabledExternalPlugins";

    /**
     * Returns the whole text line under the caret in the active fragment's StyledText, for example
     * "_start:" after going to the entry point.
     */
    private static String caretLine(UnitPartManager upm) {
        StyledText text = find(upm.getActiveFragment(), StyledText.class);
        return text.getLine(text.getLineAtOffset(text.getCaretOffset()));
    }

    /** Puts a jar of the classes in a new plugins folder of the engine. */
    private static void pluginsFolder(String pkg, String[][] classes) throws Exception {
        // Each call makes a fresh temporary folder and registers it through engineFolder with
        // index 0.
        File folder = Files.createTempDirectory("plugins").toFile();
        Files.copy(jar(pkg, classes).toPath(), new File(folder, pkg + ".jar").toPath());
        engineFolder(0, folder.getPath());
    }

    /**
     * Builds the source of a class that implements the named interface and whose plugin
     * information reports label as the name, "Rewrites " plus the class name as the description,
     * and the version expression as written, so "null" gives an empty version and "\"1.2\"" gives
     * 1.2.
     */
    private static String[] plugin(String name, String kind, String label, String version) {
        return new String[] {name, """
                public class %s implements com.callerio.jeb.core.units.code.%s {
                    public com.callerio.jeb.core.IPluginInformation getPluginInformation() {
                        return new com.callerio.jeb.core.IPluginInformation() {
                            public String getName() { return "%s"; }
                            public String getDescription() { return "Rewrites %s"; }
                            public String getAuthor() { return "Ann"; }
                            public String getVersion() { return %s; }
                        };
                    }
                }""".formatted(name, kind, label, name, version)};
    }

    /**
     * Collects every open shell whose title matches exactly.
     */
    private static List<Shell> shells(String title) {
        List<Shell> r = new ArrayList<>();
        for(Shell s : display.getShells()) {
            if(s.getText().equals(title)) {
                r.add(s);
            }
        }
        return r;
    }

    @Test
    void caretGoesToTheEntryPointAndToMain() throws Exception {
        File f = elf("prog", PROGRAM);
        UnitPartManager upm = openPart(open(f));
        // An ELF64 header stores e_entry as a little-endian 8-byte value at offset 24; written in
        // hex with an h suffix, it is the address the view must report.
        long entry = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN).getLong(24);

        select("Native", "Go to entry-point");
        assertEquals(String.format("%Xh", entry), upm.getActiveFragment().getActiveAddress(AddressConversionPrecision.FINE));
        assertEquals("_start:", caretLine(upm));

        // The high-level entry is main, so the caret line becomes the "main:" label.
        select("Native", "Go to high-level entry-point");
        assertEquals("main:", caretLine(upm));
    }

    @Test
    void entryPointsNeedANativeUnitAndTheHighLevelOneNeedsMain() throws Exception {
        // With -nostdlib and -static the program has _start but no main, so only the plain
        // entry-point item is enabled.
        openPart(open(elf("nomain", "void _start(void) { for(;;); }\n", "-nostdlib", "-static")));
        assertTrue(menuItem("Native", "Go to entry-point").getEnabled());
        assertFalse(menuItem("Native", "Go to high-level entry-point").getEnabled());

        File txt = new File(home, "readme.txt");
        Files.writeString(txt.toPath(), "not code\n");
        // A text file gives no native unit, so both items are disabled.
        openPart(open(txt));
        assertFalse(menuItem("Native", "Go to entry-point").getEnabled());
        assertFalse(menuItem("Native", "Go to high-level entry-point").getEnabled());
    }

    @Test
    void decompilerPluginsAreListedAndUncheckedOnesDisabledInTheDecompiler() throws Exception {
        // Three plugins plus a plain class: an IR optimizer with version 1.2, an AST optimizer
        // with a null version, and an Android IR optimizer; only the first two are listed, as
        // gendec-ir and gendec-ast.
        pluginsFolder("gendecopt", new String[][] {plugin("Folder", "asm.decompiler.ir.opt.IEOptimizer", "Folder", "\"1.2\""),
                plugin("Caster", "asm.decompiler.ast.opt.ICOptimizer", "Caster", "null"),
                plugin("DexPass", "android.ir.IDOptimizer", "DexPass", "\"1.0\""), {"Helper", "public class Helper {}"}});
        IUnit unit = open(elf("plugged", PROGRAM));
        openPart(unit);
        IPropertyManager settings = ((IDecompilerUnit)unit.getChildren().get(0)).getPropertyManager();
        List<String> rows = new ArrayList<>();
        List<Shell> extra = new ArrayList<>();
        later(() -> {
            ListGendecPluginsDialog dlg = JebDialog.getInstance(ListGendecPluginsDialog.class);
            Table table = find(dlg.getShell(), Table.class);
            List<String> cells = DialogDriver.rows(table);
            for(int i = 0; i < cells.size(); i++) {
                // Each row is its cells joined with bars, plus " checked" if the box is ticked;
                // both rows start ticked.
                rows.add(cells.get(i) + (table.getItem(i).getChecked() ? " checked" : ""));
            }
            // Unchecking row 0 stores "Folder"; unchecking row 1 and then re-checking row 0 leaves
            // "Caster", so the property names exactly the unchecked plugins.
            check(table.getItem(0), false);
            assertEquals("Folder", settings.getString(KEY));
            check(table.getItem(1), false);
            check(table.getItem(0), true);
            assertEquals("Caster", settings.getString(KEY));

            // a second open brings the open dialog to the front
            Shell shell = dlg.getShell();
            String title = shell.getText();
            // Runs while the second select is under way: it gathers shells with the same title
            // other than the first and closes them, so extra stays empty unless a second dialog
            // opened.
            later(() -> {
                extra.addAll(shells(title));
                extra.remove(shell);
                extra.forEach(Shell::close);
            });
            select("Native", "Decompiler Plugins...");
            // The second open left the same dialog instance registered.
            assertEquals(dlg, JebDialog.getInstance(ListGendecPluginsDialog.class));
            dlg.getShell().close();
        });
        select("Native", "Decompiler Plugins...");
        assertEquals(List.of("gendec-ir|Folder|Rewrites Folder|Ann|1.2| checked", "gendec-ast|Caster|Rewrites Caster|Ann||"
                + " checked"), rows);
        assertEquals(List.of(), extra);
        assertEquals("", RcpClientContext.getInstance().getEnginesContext().getPropertyManager().getString(KEY));
    }

    @Test
    void aPluginWithNoInformationIsListedAndDisabledByItsClassName() throws Exception {
        // Bare returns null plugin information, so the dialog has no name, description, author or
        // version to show.
        pluginsFolder("bareopt", new String[][] {{"Bare", "public class Bare implements com.callerio.jeb.core.units.code"
                + ".asm.decompiler.ir.opt.IEOptimizer { public com.callerio.jeb.core.IPluginInformation"
                + " getPluginInformation() { return null; } }"}});
        IUnit unit = open(elf("bare", PROGRAM));
        openPart(unit);
        List<String> rows = new ArrayList<>();
        later(() -> {
            ListGendecPluginsDialog dlg = JebDialog.getInstance(ListGendecPluginsDialog.class);
            Table table = find(dlg.getShell(), Table.class);
            rows.addAll(DialogDriver.rows(table));
            rows.add(table.getItem(0).getChecked() ? "checked" : "unchecked");
            check(table.getItem(0), false);
            dlg.getShell().close();
        });
        select("Native", "Decompiler Plugins...");
        // With no information, the row shows the package-qualified class name and empty cells and
        // starts checked, and unchecking it stores that same name.
        assertEquals(List.of("gendec-ir|bareopt.Bare||||", "checked"), rows);
        assertEquals("bareopt.Bare", ((IDecompilerUnit)unit.getChildren().get(0)).getPropertyManager().getString(KEY));
    }

    @Test
    void aJarWithNoPluginClassListsNothing() throws Exception {
        // The jar's only class implements no plugin interface, and no ELF unit is opened for this
        // test.
        pluginsFolder("noplugin", new String[][] {{"Util", "public class Util { public int twice(int x) { return 2 * x; } }"}});
        // -1 marks that the runnable never ran, so a final 0 proves the dialog opened with an
        // empty table.
        int[] count = {-1};
        later(() -> {
            ListGendecPluginsDialog dlg = JebDialog.getInstance(ListGendecPluginsDialog.class);
            count[0] = find(dlg.getShell(), Table.class).getItemCount();
            dlg.getShell().close();
        });
        select("Native", "Decompiler Plugins...");
        assertEquals(0, count[0]);
    }
}
