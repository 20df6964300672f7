/*
 * Exercises the window explorer fragment, which opens as the first view of a folder unit. It shows
 * one tile per entry and previews images on a canvas. It also offers toolbar buttons for previews,
 * zoom, layouts and going up, plus a regex filter and double-click navigation. The helpers find
 * tiles by the text of a Group or of a Label inside the WindowExplorerView content, find toolbar
 * items by tooltip, and drive them with synthetic events. Picture checks count black pixels on the
 * canvas and poll, because previews appear later.
 */
package com.callerio.jeb.rcpclient.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.extensions.controls.FilterText;
import com.callerio.jeb.rcpclient.extensions.controls.WindowExplorerView;
import com.callerio.jeb.rcpclient.parts.units.TextFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;

class WindowExplorerFragmentTest extends ClientTestBase {
    /**
     * The context's one part manager is used both to create parts and to read which one is active.
     */
    private static PartManager pman() {
        return RcpClientContext.getInstance().getPartManager();
    }

    /**
     * Opens a folder holding a.txt, b.png and sub/inner.txt in a unit part, whose first fragment
     * is the window explorer.
     */
    private static WindowExplorerFragment openFolder(String name) throws Exception {
        File dir = new File(home, name);
        new File(dir, "sub").mkdirs();
        Files.writeString(new File(dir, "a.txt").toPath(), "some text\n");
        Files.writeString(new File(dir, "sub/inner.txt").toPath(), "inner text\n");
        ImageLoader loader = new ImageLoader();
        // This is the same all-zero 8x8 image as in the other tests, so a full preview shows 64
        // black pixels.
        loader.data = new ImageData[] {new ImageData(8, 8, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF))};
        loader.save(new File(dir, "b.png").getPath(), SWT.IMAGE_PNG);
        // create(unit, true) makes a new part. The cast of its active fragment fails with
        // ClassCastException if any other view comes up first.
        IMPart part = pman().create(open(dir), true);
        return (WindowExplorerFragment)pman().getUnitPartManager(part).getActiveFragment();
    }

    private static Composite tile(WindowExplorerFragment f, String name) {
        for(Control c : ((Composite)find(f, WindowExplorerView.class).getContent()).getChildren()) {
            // A Group tile is named by its title and any other tile by the first Label found
            // inside it; a tile with no Label makes this comparison fail.
            if(c instanceof Group ? ((Group)c).getText().equals(name) : find(c, Label.class).getText().equals(name)) {
                return (Composite)c;
            }
        }
        // Null means no tile has that name, and callers that chain calls on the result then throw.
        return null;
    }

    private static List<String> tileNames(WindowExplorerFragment f) {
        List<String> names = new ArrayList<>();
        for(Control c : ((Composite)find(f, WindowExplorerView.class).getContent()).getChildren()) {
            // Names come in child order, which is the display order that the tests compare with
            // their expected lists.
            names.add(c instanceof Group ? ((Group)c).getText() : find(c, Label.class).getText());
        }
        return names;
    }

    private static ToolItem button(WindowExplorerFragment f, String tooltip) {
        for(ToolBar bar : findAll(f, ToolBar.class)) {
            for(ToolItem item : bar.getItems()) {
                if(tooltip.equals(item.getToolTipText())) {
                    return item;
                }
            }
        }
        // Every toolbar in the fragment is searched, and the first item whose tooltip equals the
        // text is returned.
        throw new AssertionError(tooltip);
    }

    private static void click(WindowExplorerFragment f, String tooltip) {
        ToolItem item = button(f, tooltip);
        // A CHECK item has its selection toggled before the event, as a real click would, so a
        // toggle such as 'Display as large grid' changes state before its listeners run; a push
        // item only gets the event.
        if((item.getStyle() & SWT.CHECK) != 0) {
            item.setSelection(!item.getSelection());
        }
        item.notifyListeners(SWT.Selection, new Event());
    }

    private static void doubleClick(Control c) {
        // Only listeners on c itself receive the event, so callers pass the control that reacts: a
        // folder tile, or the Label inside a file tile.
        c.notifyListeners(SWT.MouseDoubleClick, new Event());
    }

    private static int width(WindowExplorerFragment f, String tile) {
        // Pending events, such as relayouts after a layout switch, are drained first so the bounds
        // read are current.
        while(display.readAndDispatch()) {
        }
        return tile(f, tile).getBounds().width;
    }

    /** Waits until the black picture of b.png shows that many black pixels. */
    private static void waitForPicture(WindowExplorerFragment f, int pixels) {
        waitFor(() -> {
            Canvas canvas = find(tile(f, "b.png"), Canvas.class);
            // The canvas must be enabled (a preview rather than an icon), have a non-empty area
            // and hold exactly that many black pixels. For the 8x8 image that is 64, or 576 when
            // it is drawn at 24x24.
            return canvas.isEnabled() && !canvas.getClientArea().isEmpty() && countPixels(canvas, canvas.getClientArea(), new RGB(0, 0, 0)) == pixels;
        });
    }

    @Test
    void layoutsPreviewsZoomAndFilter() throws Exception {
        WindowExplorerFragment f = openFolder("tiles");
        assertEquals(List.of("a.txt", "b.png", "sub"), tileNames(f));

        // images are previewed, other files show their icon (a disabled canvas)
        waitForPicture(f, 64);
        assertFalse(find(tile(f, "a.txt"), Canvas.class).isEnabled());
        // 'Preview all' gives the text file a TextFragment preview, while the image keeps its
        // canvas and gets no StyledText.
        click(f, "Preview all");
        assertEquals("some text", find(tile(f, "a.txt"), TextFragment.class).getViewer().getTextWidget().getText());
        assertNull(find(tile(f, "b.png"), StyledText.class));
        waitForPicture(f, 64);

        // the 8x8 picture is drawn three times as large
        click(f, "Zoom images");
        // Three times as large means 24 x 24 = 576 black pixels, against 8 x 8 = 64.
        waitForPicture(f, 576);

        // the tiles of the small grid are 80 pixels wide, those of the large one 150
        int small = width(f, "a.txt");
        click(f, "Display as large grid");
        int large = width(f, "a.txt");
        // 150 - 80 = 70; comparing the difference lets any margin shared by both sizes cancel out.
        assertEquals(70, large - small);
        assertTrue(button(f, "Display as large grid").getSelection());
        click(f, "Display as list");
        // The list layout only has to give a width other than the large grid's and to clear that
        // grid's check state.
        assertTrue(width(f, "a.txt") != large);
        assertFalse(button(f, "Display as large grid").getSelection());

        Text filter = find(find(f, FilterText.class), Text.class);
        // The filter is a regex that matches regardless of case here: 'PNG$' keeps only b.png.
        filter.setText("PNG$");
        assertEquals(List.of("b.png"), tileNames(f));
        // '[' is not a valid regex, so the previous result stays and the field text turns red.
        filter.setText("[");
        assertEquals(List.of("b.png"), tileNames(f));
        assertEquals(display.getSystemColor(SWT.COLOR_RED), filter.getForeground());
        // An empty filter brings every tile back.
        filter.setText("");
        assertEquals(List.of("a.txt", "b.png", "sub"), tileNames(f));
    }

    @Test
    void entersFoldersGoesUpAndOpensFiles() throws Exception {
        WindowExplorerFragment f = openFolder("browsed");
        IMPart part = pman().getActivePart();
        Text path = find(f, Text.class);
        // At the folder that was opened, going up is disabled.
        assertFalse(button(f, "Go up").getEnabled());

        doubleClick(tile(f, "sub"));
        // Entering sub replaces the tiles with its contents, relabels the same part and extends
        // the path field.
        assertEquals(List.of("inner.txt"), tileNames(f));
        assertEquals("sub", part.getLabel());
        assertEquals("browsed/sub", path.getText());
        assertTrue(button(f, "Go up").getEnabled());

        // a double-click on a file opens it in a part of its own
        doubleClick(find(tile(f, "inner.txt"), Label.class));
        // The file opens in a new active part, while the explorer part, still held as part, keeps
        // its own view.
        assertEquals("inner.txt", pman().getUnitForPart(pman().getActivePart()).getName());

        click(f, "Go up");
        // Going up returns to the opened folder, restores its tiles and label, and disables the
        // button again because that folder is the top.
        assertEquals(List.of("a.txt", "b.png", "sub"), tileNames(f));
        assertEquals("browsed", part.getLabel());
        assertFalse(button(f, "Go up").getEnabled());
    }

    @Test
    void webpImageIsPreviewedThroughTheBrowser() throws Exception {
        File dir = new File(home, "webp");
        dir.mkdirs();
        // an 8x8 lossless WebP image, of one color
        Files.write(new File(dir, "pic.webp").toPath(),
                HexFormat.of().parseHex("5249464618000000574542505650384c0c0000002f07c001002860410ad2ff00"));
        IMPart part = pman().create(open(dir), true);
        WindowExplorerFragment f = (WindowExplorerFragment)pman().getUnitPartManager(part).getActiveFragment();
        // the browser renders the image, which then shows as the tile's picture
        waitFor(() -> find(tile(f, "pic.webp"), Canvas.class) != null);
        Canvas canvas = find(tile(f, "pic.webp"), Canvas.class);
        // Enabled marks a real preview, as opposed to the disabled icon canvas used for files that
        // are not images.
        assertTrue(canvas.isEnabled());
    }
}
