package com.callerio.jeb.rcpclient;

import com.callerio.jeb.core.input.FileInput;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.properties.impl.FilePropertyManager;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.dialogs.PDMView;
import com.callerio.jeb.rcpclient.dialogs.PropertiesDialog;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the client once, as its main does, with its settings in a temporary home folder; then
 * drives it through its menus.
 */
public abstract class ClientTestBase {
    protected static Display display;
    protected static Shell mainShell;
    protected static File home;

    @BeforeAll
    static void startClient() throws Exception {
        if(mainShell == null) {
            home = Files.createTempDirectory("client-home").toFile();
            System.setProperty("user.home", home.getPath());
            display = Display.getDefault();
            mainShell = Main.start(display, new String[0]);
        }
    }

    /**
     * The client's settings as its next start reads them.
     */
    protected static FilePropertyManager settingsAfterRestart() {
        return new FilePropertyManager(new File(home, ".rcpclient.properties"));
    }

    /**
     * Shows the menu (so that its handlers update) and returns its item.
     */
    protected static MenuItem menuItem(String menu, String item) {
        for(MenuItem m : mainShell.getMenuBar().getItems()) {
            if(m.getText().replace("&", "").equals(menu)) {
                Menu sub = m.getMenu();
                sub.notifyListeners(SWT.Show, new Event());
                for(MenuItem i : sub.getItems()) {
                    if(i.getText().replace("&", "").split("\t")[0].equals(item)) {
                        return i;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + menu + " > " + item);
    }

    protected static void select(String menu, String item) {
        MenuItem mi = menuItem(menu, item);
        if((mi.getStyle() & SWT.CHECK) != 0) {
            mi.setSelection(!mi.getSelection());
        }
        mi.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Runs the code once the event loop of an opened dialog turns.
     */
    protected static void later(Runnable r) {
        display.timerExec(100, r);
    }

    protected static void key(Control c, int keyCode) {
        key(c, keyCode, 0, (char)0);
    }

    protected static void key(Control c, int keyCode, int stateMask, char character) {
        Event e = new Event();
        e.keyCode = keyCode;
        e.stateMask = stateMask;
        e.character = character;
        c.notifyListeners(SWT.KeyDown, e);
    }

    /** Presses the dialog's button of that id. */
    protected static void press(JebDialog dlg, int button) {
        dlg.getButtonByStyle(button).notifyListeners(SWT.Selection, new Event());
    }

    /** The button of that text (its mnemonic's '&' aside) under the control, or null. */
    protected static Button button(Control root, String text) {
        for(Button b : findAll(root, Button.class)) {
            if(b.getText().replace("&", "").equals(text)) {
                return b;
            }
        }
        return null;
    }

    /** Presses the button of that text under the control, or toggles the check box. */
    protected static void press(Control root, String text) {
        Button b = button(root, text);
        if(b == null) {
            throw new AssertionError("no button " + text);
        }
        if((b.getStyle() & SWT.CHECK) != 0) {
            b.setSelection(!b.getSelection());
        }
        b.notifyListeners(SWT.Selection, new Event());
    }

    /** Checks or unchecks the row of a check-box table, as a click on its box does. */
    protected static void check(TableItem item, boolean checked) {
        item.setChecked(checked);
        Event e = new Event();
        e.item = item;
        e.detail = SWT.CHECK;
        item.getParent().notifyListeners(SWT.Selection, e);
    }

    /** Once the message box of that title shows, adds its text to the list and closes it. */
    protected static void closeBox(String title, List<String> texts) {
        later(() -> {
            for(Shell box : display.getShells()) {
                if(box.getText().equals(title)) {
                    for(Label l : findAll(box, Label.class)) {
                        if(!l.getText().isEmpty()) {
                            texts.add(l.getText());
                        }
                    }
                    box.close();
                }
            }
        });
    }

    /**
     * Sets one of the engine's folders as the user does: in a properties dialog on the engine's
     * settings, which lists both folders.
     *
     * @param index 0 for the plugins folder, 1 for the signatures folder
     */
    protected static void engineFolder(int index, String path) {
        IPropertyManager pm = RcpClientContext.getInstance().getEnginesContext().getPropertyManager();
        PropertiesDialog dlg = new PropertiesDialog(mainShell, "Engine", pm);
        dlg.setSelectedNamespace(pm.getPropertyDefinitionManager());
        later(() -> {
            List<Text> folders = findAll(find(dlg.getShell(), PDMView.class), Text.class);
            if(folders.size() == 2) {
                folders.get(index).setText(path);
                press(dlg, SWT.OK);
            }
            else {
                press(dlg, SWT.CANCEL);
            }
        });
        if(!dlg.open()) {
            throw new AssertionError("the engine's folders are not listed");
        }
    }

    /** Shows the unit in a new part, activated, and gives back the part's manager. */
    protected static UnitPartManager openPart(IUnit unit) {
        PartManager pm = RcpClientContext.getInstance().getPartManager();
        return pm.getUnitPartManager(pm.create(unit, true));
    }

    /**
     * @return the count of the pixels of that color (give or take a little) that the control shows
     *         in the rectangle
     */
    protected static int countPixels(Control c, Rectangle r, RGB color) {
        Image img = new Image(display, r.width, r.height);
        GC gc = new GC(c);
        gc.copyArea(img, r.x, r.y);
        gc.dispose();
        ImageData data = img.getImageData();
        img.dispose();
        int n = 0;
        for(int x = 0; x < r.width; x++) {
            for(int y = 0; y < r.height; y++) {
                RGB p = data.palette.getRGB(data.getPixel(x, y));
                if(Math.abs(p.red - color.red) + Math.abs(p.green - color.green) + Math.abs(p.blue - color.blue) < 60) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The first widget of the type in the tree under root (root included), or null. */
    protected static <T extends Control> T find(Control root, Class<T> type) {
        List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The widgets of the type in the tree under root (root included), in order. */
    protected static <T extends Control> List<T> findAll(Control root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if(type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if(root instanceof Composite) {
            for(Control c : ((Composite)root).getChildren()) {
                found.addAll(findAll(c, type));
            }
        }
        return found;
    }

    /**
     * Processes the file into the opened project, as the client's start does, and lets the
     * project explorer show it.
     */
    protected static IUnit open(File file) {
        IUnit unit = RcpClientContext.getInstance().getOpenedProject().processInput(new FileInput(file));
        while(display.readAndDispatch()) {
        }
        return unit;
    }

    /**
     * Runs the event loop until the condition holds (for 20 seconds at most).
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while(!condition.getAsBoolean()) {
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if(!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                }
                catch(InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Compiles classes of a package into a .jar in a temporary folder, against the client's classes.
     *
     * @param sources the name and the code (without the package line) of each class
     */
    protected static File jar(String pkg, String[][] sources) throws Exception {
        Path src = Files.createTempDirectory(pkg);
        Path classes = src.resolve("classes");
        List<String> args = new ArrayList<>(List.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path")));
        for(String[] s : sources) {
            Path f = src.resolve(s[0] + ".java");
            Files.writeString(f, "package " + pkg + ";\n" + s[1] + "\n");
            args.add(f.toString());
        }
        if(ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new AssertionError("the classes do not compile");
        }
        File jar = src.resolve(pkg + ".jar").toFile();
        try(JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
                Stream<Path> files = Files.walk(classes.resolve(pkg))) {
            for(Path f : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(pkg + "/" + f.getFileName()));
                out.write(Files.readAllBytes(f));
            }
        }
        return jar;
    }

    /**
     * Compiles C code with gcc (-O1) into an executable in a temporary folder.
     *
     * @param flags more options for gcc
     */
    protected static File elf(String name, String code, String... flags) throws Exception {
        Path dir = Files.createTempDirectory(name);
        Path src = dir.resolve(name + ".c");
        Files.writeString(src, code);
        File out = dir.resolve(name).toFile();
        List<String> cmd = new ArrayList<>(List.of("gcc", "-O1", "-o", out.getPath(), src.toString()));
        cmd.addAll(List.of(flags));
        if(new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new AssertionError("the C code does not compile");
        }
        return out;
    }
}
