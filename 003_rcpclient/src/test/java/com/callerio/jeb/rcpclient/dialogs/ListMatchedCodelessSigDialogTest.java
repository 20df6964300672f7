/*
 * Builds a small ELF program once and hashes the bytes of its mix and scale routines with SHA-256.
 * It then writes signature packages naming those hashes into a fresh folder that the engine is
 * pointed at. The dialog gets a CodelessSignatureManager over the program's native unit and lists
 * one row per package. Each test queues handlers with DialogDriver.whenShown for the result
 * windows before the press or check that opens them, records the text those windows show, and
 * closes the dialog so open returns and the records can be asserted.
 */
package com.callerio.jeb.rcpclient.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.client.S;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;
import com.callerio.jeb.core.units.code.asm.sig.codeless.CodelessSignatureManager;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.DialogDriver;
import com.callerio.jeb.rcpclient.RcpClientContext;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The codeless signature packages of the engine's signatures folder, identified and matched on the
 * native unit of an ELF file built for the test. A package lists routines by the SHA-256 of their
 * bytes.
 */
class ListMatchedCodelessSigDialogTest extends ClientTestBase {
    /**
     * A hex string of SHA-256 length that the tests expect no routine of the program to hash to,
     * so a package holding only it matches nothing.
     */
    private static final String NOWHERE = "00".repeat(32);

    /** The program, built once for both tests. */
    private static File programFile;

    @SuppressWarnings("unchecked")
    private static INativeCodeUnit<IInstruction> program() throws Exception {
        // The ELF is built on first use and kept in a static field, so both tests reuse the same
        // file; open still runs on each call and gives a fresh unit.
        if(programFile == null) {
            programFile = elf("app", "int mix(int a, int b) { return a * 31 + b; }\n"
                    + "int scale(int a) { return a * 7 - 2; }\n"
                    + "int main(int argc, char **argv) { return scale(mix(argc, 2)); }\n");
        }
        return (INativeCodeUnit<IInstruction>)open(programFile);
    }

    /**
     * Feeds the code bytes of every instruction of each internal method with that name into one
     * digest, in order. A name that no method has gives the digest of no bytes. The result is
     * lowercase hex, the form the package lines use.
     */
    private static String hash(INativeCodeUnit<IInstruction> unit, String routine) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for(INativeMethodItem m : unit.getInternalMethods()) {
            if(m.getName().equals(routine)) {
                for(IInstruction insn : m.getInstructions()) {
                    md.update(insn.getCode());
                }
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /** A new signatures folder of the engine, with the packages: library, version, then hashes. */
    private static void signatures(String[]... packages) throws Exception {
        // Each call makes a new temporary folder, so packages written by an earlier test are not
        // seen.
        File folder = Files.createTempDirectory("sigs").toFile();
        for(int i = 0; i < packages.length; i++) {
            StringBuilder sb = new StringBuilder("library: " + packages[i][0] + "\nversion: " + packages[i][1] + "\n");
            for(int j = 2; j < packages[i].length; j++) {
                // Routine names count from the third array slot: {"mathlib", "1.0", mix, scale}
                // writes "<mix> routine2" and "<scale> routine3" after the library and version
                // lines.
                sb.append(packages[i][j]).append(" routine").append(j).append('\n');
            }
            // Files are named by package index, so the fourth package lands in 3.sig, the file the
            // first test checks on table row 3.
            Files.writeString(new File(folder, i + ".sig").toPath(), sb);
        }
        engineFolder(1, folder.getPath());
    }

    private static ListMatchedCodelessSigDialog dialog(INativeCodeUnit<IInstruction> unit) {
        RcpClientContext context = RcpClientContext.getInstance();
        ListMatchedCodelessSigDialog dlg = new ListMatchedCodelessSigDialog(mainShell, context);
        dlg.setInput(new CodelessSignatureManager(context.getEnginesContext(), unit));
        return dlg;
    }

    @Test
    void librariesAreIdentifiedByTheirBestVersionsAndMatched() throws Exception {
        INativeCodeUnit<IInstruction> unit = program();
        String mix = hash(unit, "mix");
        String scale = hash(unit, "scale");
        // Versions 1.0 and 1.1 hold both hashes, in either order, 2.0 holds only mix, and zlib
        // holds none. So identification is expected to offer exactly [1.0, 1.1] for mathlib and
        // nothing for zlib.
        signatures(new String[] {"mathlib", "1.0", mix, scale}, new String[] {"mathlib", "1.1", scale, mix},
                new String[] {"mathlib", "2.0", mix, NOWHERE}, new String[] {"zlib", "1.2", NOWHERE});
        ListMatchedCodelessSigDialog dlg = dialog(unit);
        List<String> shown = new ArrayList<>();
        later(() -> {
            Table table = find(dlg.getShell(), Table.class);
            // There is one row per package, in file order; row 3 is zlib from 3.sig.
            assertEquals(4, table.getItemCount());
            assertEquals(List.of(S.s(594), "zlib", "1.2"), List.of(table.getItem(3).getText(0),
                    table.getItem(3).getText(1), table.getItem(3).getText(2)));
            assertTrue(table.getItem(3).getText(3).endsWith("3.sig"));

            // The handler is registered before the press that opens the window, so it is in place
            // when the window shows.
            DialogDriver.whenShown(display, "Identified Libraries", s -> {
                shown.add(find(s, Text.class).getText());
                s.close();
            });
            press(dlg.getShell(), "Automatic library identification");

            DialogDriver.whenShown(display, "Matching Results", s -> {
                shown.add(find(s, Text.class).getText());
                s.close();
            });
            // Checking row 0, the mathlib 1.0 package, runs the matching. The log names mix as
            // routine2 and scale as routine3, following that package's line order.
            check(table.getItem(0), true);
            assertTrue(table.getItem(0).getChecked());
            assertEquals(S.s(828), table.getItem(0).getText(0));
            assertFalse(table.getItem(1).getChecked());
            // Closing the shell ends open, after which the recorded texts are asserted.
            dlg.getShell().close();
        });
        dlg.open();
        assertEquals("mathlib found!\n -> possible version(s): [1.0, 1.1]\n\n", shown.get(0));
        String log = shown.get(1);
        // Addresses are matched as uppercase hex followed by h, so the test does not depend on
        // where the linker placed the routines.
        assertTrue(log.matches("(?s)mix at [0-9A-F]+h is routine2\nscale at [0-9A-F]+h is routine3\n"), log);
    }

    @Test
    void aPackageThatKnowsNoRoutineTellsItAndStaysUnmatched() throws Exception {
        // A single package whose only hash matches no routine of the program.
        signatures(new String[] {"zlib", "1.2", NOWHERE});
        ListMatchedCodelessSigDialog dlg = dialog(program());
        List<String> shown = new ArrayList<>();
        later(() -> {
            Table table = find(dlg.getShell(), Table.class);
            // the message box shows while the matching task runs, on a thread of its own
            DialogDriver.whenShown(display, "Error", s -> {
                for(Label l : findAll(s, Label.class)) {
                    shown.add(l.getText());
                }
                s.close();
            });
            DialogDriver.whenShown(display, "Matching Results", s -> {
                shown.add(find(s, Text.class).getText());
                s.close();
            });
            check(table.getItem(0), true);
            // The check does not stay when matching produces nothing.
            assertFalse(table.getItem(0).getChecked());
            dlg.getShell().close();
        });
        dlg.open();
        assertTrue(shown.contains("No match results were generated."), shown.toString());
        // The "Matching Results" window is the last one recorded, and its text is "None".
        assertEquals("None", shown.get(shown.size() - 1));
    }
}
