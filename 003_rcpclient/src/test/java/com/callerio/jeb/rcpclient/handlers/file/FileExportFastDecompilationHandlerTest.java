/*
 * Exercises the File menu's fast export command in two modes: in the default demo mode it must
 * stop at a warning, and with the demo flag cleared it must write Java files for every class or
 * only for a filtered subset. The dialogs are modal, so each test schedules its handling with
 * later before select opens them. The export helper keeps repeating its handler every 100 ms until
 * the command returns, and then cancels the timer. Each test opens a jar of small classes and
 * creates a part for its unit, because the menu item is enabled only for code units.
 */
package com.callerio.jeb.rcpclient.handlers.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.client.Licensing;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.ExportDecompiledCodeDialog;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.util.logging.GlobalLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * File > DEX Fast Decompilation...: in this demo build, and behind its demo check.
 */
class FileExportFastDecompilationHandlerTest extends ClientTestBase {
    @Test
    void demoBuildWarnsAndExportsNothing() throws Exception {
        PartManager pm = RcpClientContext.getInstance().getPartManager();
        // An empty .bin file gives a unit that is not code, so the menu item stays disabled.
        File bin = File.createTempFile("plain", ".bin", home);
        Files.write(bin.toPath(), new byte[0]);
        pm.create(open(bin), true);
        // only a code unit (or its decompiler or sources) can be exported
        assertFalse(menuItem("File", "DEX Fast Decompilation...").getEnabled());

        ICodeUnit unit = (ICodeUnit)open(jar("fastdec", new String[][]{{"Gear", "public class Gear { int teeth; }"}}));
        pm.create(unit, true);
        assertTrue(menuItem("File", "DEX Fast Decompilation...").getEnabled());
        List<String> shown = new ArrayList<>();
        // The runnable runs while the command's modal warning is showing: it notes whether the
        // export dialog exists, then records the title of every visible shell other than the main
        // window and closes it so the command can return.
        later(() -> {
            if(JebDialog.getInstance(ExportDecompiledCodeDialog.class) != null) {
                shown.add("export dialog");
            }
            for(Shell box : display.getShells()) {
                if(box.isVisible() && box != mainShell) {
                    shown.add(box.getText());
                    box.close();
                }
            }
        });
        select("File", "DEX Fast Decompilation...");
        // the demo build stops at its warning, before the export dialog
        assertEquals(List.of("[249]"), shown);
        assertNull(DecompilerHelper.getDecompiler(unit).getDecompiledUnit("Lfastdec/Gear;"));
    }

    /**
     * Runs the command, filling its export dialog with the filter (null for all classes), the
     * folder and the timeouts; returns the messages shown after the export.
     */
    private static List<String> export(String filter, File out, int itemTimeout, int totalTimeout) {
        List<String> shown = new ArrayList<>();
        // The one-element array lets the lambda refer to itself, so it can schedule itself again
        // with timerExec.
        Runnable[] step = new Runnable[1];
        step[0] = () -> {
            // The first pass fills the dialog while it is showing; later passes find it missing or
            // disposed and only look for result boxes.
            ExportDecompiledCodeDialog dlg = JebDialog.getInstance(ExportDecompiledCodeDialog.class);
            if(dlg != null && !dlg.getShell().isDisposed()) {
                // Controls are found by position: the second radio button turns on the filter, the
                // first text holds the filter and the second the output folder, and the two
                // spinners hold the per-item and total timeouts.
                List<Button> radios = findAll(dlg.getShell(), Button.class).stream()
                        .filter(b -> (b.getStyle() & SWT.RADIO) != 0).toList();
                List<Text> texts = findAll(dlg.getShell(), Text.class);
                List<Spinner> spinners = findAll(dlg.getShell(), Spinner.class);
                if(filter != null) {
                    radios.get(0).setSelection(false);
                    radios.get(1).setSelection(true);
                    texts.get(0).setText(filter);
                }
                texts.get(1).setText(out.getPath());
                spinners.get(0).setSelection(itemTimeout);
                spinners.get(1).setSelection(totalTimeout);
                // Sending Selection to OK starts the export as if the button had been clicked.
                dlg.getButtonByStyle(SWT.OK).notifyListeners(SWT.Selection, new Event());
            }
            for(Shell box : display.getShells()) {
                // Boxes whose title starts with "Export (step" carry the result, and their
                // non-empty labels are the messages this helper returns.
                if(box.getText().startsWith("Export (step")) {
                    findAll(box, Label.class).stream().map(Label::getText).filter(t -> !t.isEmpty())
                            .forEach(shown::add);
                    box.close();
                }
            }
            // The handler polls again after 100 ms, since the export dialog and the result boxes
            // appear at different moments.
            display.timerExec(100, step[0]);
        };
        later(step[0]);
        select("File", "DEX Fast Decompilation...");
        // timerExec with -1 cancels the pending poll once select returns, so it cannot act during
        // later tests.
        display.timerExec(-1, step[0]);
        return shown;
    }

    @Test
    void fullBuildExportsAllOrFilteredClasses() throws Exception {
        ICodeUnit unit = (ICodeUnit)open(jar("fastexp", new String[][]{{"Gear", "public class Gear { int teeth; }"},
                {"Wheel", "public class Wheel { Gear gear; }"}}));
        RcpClientContext.getInstance().getPartManager().create(unit, true);
        File all = Files.createTempDirectory(home.toPath(), "all").toFile();
        File filtered = Files.createTempDirectory(home.toPath(), "filtered").toFile();
        List<String> log = new ArrayList<>();
        Consumer<String> dest = log::add;
        GlobalLog.addDestination(dest);
        // Debug level is needed for the log line that reports the class count and timeouts.
        GlobalLog.setGlobalLevel(GlobalLog.LEVEL_DEBUG);
        // this test alone runs as a full build
        Licensing.setDemoBuild(false);
        try {
            // The spinner timeouts are in seconds: 5 and 50 show up in the debug line as 5000 ms
            // per method and 50000 ms in all.
            assertEquals(List.of("Decompilation completed.", "2 files were written."), export(null, all, 5, 50));
            assertTrue(Files.readString(new File(all, "fastexp/Gear.java").toPath()).contains("class Gear"));
            assertTrue(new File(all, "fastexp/Wheel.java").isFile());
            assertTrue(log.contains("[D] Decompiling 2 classes, at most 5000 ms a method and 50000 ms in all\n"),
                    log.toString());

            assertEquals(List.of("Decompilation completed.", "1 files were written."),
                    export("fastexp\\.W.*", filtered, 60, 0));
            // The filtered folder holds only Wheel.java.
            assertEquals(List.of("Wheel.java"), List.of(new File(filtered, "fastexp").list()));
        }
        finally {
            // The finally block restores demo mode, the info log level and the log destinations,
            // so other tests see the defaults.
            Licensing.setDemoBuild(true);
            GlobalLog.setGlobalLevel(GlobalLog.LEVEL_INFO);
            GlobalLog.removeDestination(dest);
        }
    }
}
