/*
 * Opens files of several kinds in unit parts and checks the fragments each one gets. A text file
 * gets a text view and a hex dump that can be navigated by address. A zip gets a table and a
 * filterable tree of its entries, and a PNG is shown in a browser fragment. The fragment helper
 * looks among the tabs of the active fragment's tab folder, so a test can reach fragments other
 * than the active one.
 */
package com.callerio.jeb.rcpclient.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.output.text.TextDocumentUtil;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.parts.units.AbstractUnitFragment;
import com.callerio.jeb.rcpclient.parts.units.BinaryDataFragment;
import com.callerio.jeb.rcpclient.parts.units.TableFragment;
import com.callerio.jeb.rcpclient.parts.units.TextFragment;
import com.callerio.jeb.rcpclient.parts.units.TreeFragment;
import com.callerio.jeb.rcpclient.parts.units.WebBrowserFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

class UnitViewsTest extends ClientTestBase {
    @SuppressWarnings("unchecked")
    private static <T extends AbstractUnitFragment<?>> T fragment(UnitPartManager upm, Class<T> type) {
        // The active fragment's parent is cast to CTabFolder, so fragments are taken to be tab
        // controls. The first tab whose control is an instance of type is returned, and if none
        // matches an AssertionError names the type.
        for(CTabItem item : ((CTabFolder)upm.getActiveFragment().getParent()).getItems()) {
            if(type.isInstance(item.getControl())) {
                return (T)item.getControl();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    void textFileShowsItsTextAndHexDumpAndGoesToAnAddress() throws Exception {
        File f = new File(home, "notes.txt");
        Files.writeString(f.toPath(), "Hello world\nSecond line of the notes\n");
        UnitPartManager upm = openPart(open(f));

        TextFragment text = fragment(upm, TextFragment.class);
        assertSame(text, upm.getActiveFragment());
        // The file's final newline is not in the widget text, so the expected string ends at
        // 'notes'.
        assertEquals("Hello world\nSecond line of the notes", text.getViewer().getTextWidget().getText());
        BinaryDataFragment hex = fragment(upm, BinaryDataFragment.class);
        StyledText hexText = hex.getViewer().getTextWidget();
        // the view shows its document's lines
        assertEquals(TextDocumentUtil.getText(hex.getDocument()).stripTrailing(), hexText.getText());

        // the text has no addresses: the hex dump, which has, shows the offset
        assertTrue(upm.setActiveAddress("00000010h", null, true, true));
        assertSame(hex, upm.getActiveFragment());
        // Offset 10h is byte 16, and the caret is expected on line index 1, the second line of the
        // dump.
        assertEquals(1, hexText.getLineAtOffset(hexText.getCaretOffset()));
        assertEquals("00000010h", hex.getActiveAddress(null));
        // The file holds 37 bytes (12 for the first line, 25 for the second), so 1000h, which is
        // 4096, lies past its end and is refused with false.
        assertFalse(upm.setActiveAddress("00001000h", null, true, true));
    }

    @Test
    void leadingBlankLinesOfATextAreShown() throws Exception {
        File f = new File(home, "spaced.txt");
        Files.writeString(f.toPath(), "\n\nthird line\n");
        TextFragment text = fragment(openPart(open(f)), TextFragment.class);
        // Both leading newlines must remain; only the final newline is dropped, as in the text
        // test above.
        assertEquals("\n\nthird line", text.getViewer().getTextWidget().getText());
    }

    @Test
    void zipShowsItsEntriesAsTableAndTree() throws Exception {
        File f = new File(home, "views.zip");
        // Try-with-resources closes the ZipOutputStream, which finishes the archive before it is
        // opened.
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("docs/readme.txt"));
            zip.write("read me".getBytes());
            zip.putNextEntry(new ZipEntry("main.bin"));
            zip.write(new byte[] {1, 2, 3});
        }
        UnitPartManager upm = openPart(open(f));

        Table table = find(fragment(upm, TableFragment.class), Table.class);
        assertEquals(2, table.getItemCount());
        // The table lists top-level entries: docs, which exists only through docs/readme.txt,
        // comes first, then main.bin.
        assertEquals("docs", table.getItem(0).getText(0));
        assertEquals("main.bin", table.getItem(1).getText(0));
        // Column 2 is expected to hold the three bytes written for main.bin.
        assertEquals("3", table.getItem(1).getText(2));

        TreeFragment treeFragment = fragment(upm, TreeFragment.class);
        Tree tree = find(treeFragment, Tree.class);
        assertEquals("docs", tree.getItem(0).getText());
        assertEquals("readme.txt", tree.getItem(0).getItem(0).getText());
        // the filter keeps the matching nodes and those above them
        find(treeFragment, Text.class).setText("readme");
        // Worked case: 'readme' matches only readme.txt, so docs stays as its parent while
        // main.bin drops out, leaving one root.
        assertEquals(1, tree.getItemCount());
        assertEquals("readme.txt", tree.getItem(0).getItem(0).getText());
    }

    @Test
    void imageShowsInTheBrowser() throws Exception {
        File f = new File(home, "picture.png");
        ImageLoader loader = new ImageLoader();
        // The image is 8x8 with 24-bit direct colour and red, green and blue masks. Its pixel data
        // is left at zero, so every pixel is black.
        loader.data = new ImageData[] {new ImageData(8, 8, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF))};
        loader.save(f.getPath(), SWT.IMAGE_PNG);
        UnitPartManager upm = openPart(open(f));

        WebBrowserFragment web = fragment(upm, WebBrowserFragment.class);
        assertSame(web, upm.getActiveFragment());
        Browser browser = find(web, Browser.class);
        // The check is polled rather than made once, since the browser content need not be ready
        // right after the part opens.
        waitFor(() -> browser.getText().contains("data:image/png;base64,"));
    }
}
