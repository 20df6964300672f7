/*
 * Caches images and fonts per display so each is created once and all are freed together.
 * getInstance makes a new manager whenever the display of the current one is disposed. The
 * constructor registers a hook that disposes everything cached when that display goes. Images are
 * keyed by path, by path plus overlay text, or by descriptor; fonts are keyed by name, height and
 * style. Colors are not cached here.
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.rcpclient.extensions.SwtRegistry;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Images and fonts of the client, created once and kept for the life of the display. Images are
 * read from the {@code icons/} folder of the client's resources.
 */
public class UIAssetManager {
    private static UIAssetManager instance;

    private final Display display;
    private final Map<Object, Image> images = new HashMap<>();
    private final Map<String, Font> fonts = new HashMap<>();

    public static synchronized UIAssetManager getInstance() {
        // Resources of a disposed display are gone, so a fresh manager bound to the default
        // display replaces the old one.
        if(instance == null || instance.display.isDisposed()) {
            instance = new UIAssetManager(Display.getDefault());
        }
        return instance;
    }

    private UIAssetManager(Display display) {
        this.display = display;
        // Cached images and fonts are shared, so callers must not dispose them; this hook frees
        // each one once.
        display.disposeExec(() -> {
            images.values().forEach(Image::dispose);
            fonts.values().forEach(Font::dispose);
        });
    }

    public static ImageDescriptor getImageDescriptor(String path) {
        URL url = UIAssetManager.class.getResource("/icons/" + path);
        // Returns null when no such resource exists under icons/.
        return url == null ? null : ImageDescriptor.createFromURL(url);
    }

    public Image getImage(String path) {
        return images.computeIfAbsent(path, k -> getImageDescriptor(path).createImage(display));
    }

    /**
     * @param overlay icons drawn over the image's corners, or null
     */
    public Image getImage(String path, AssetManagerOverlay overlay) {
        if(overlay == null) {
            return getImage(path);
        }
        Image base = getImage(path);
        // The base image is fetched before computeIfAbsent, since a HashMap must not be changed
        // from inside its own computeIfAbsent function. Example key: "a.png[null, lock.png, null,
        // null]".
        return images.computeIfAbsent(path + overlay, k -> {
            ImageDescriptor[] overlays = new ImageDescriptor[4];
            for(int i = 0; i < 4; i++) {
                // A null slot leaves that corner empty.
                overlays[i] = overlay.paths[i] == null ? null : getImageDescriptor(overlay.paths[i]);
            }
            return new DecorationOverlayIcon(base, overlays).createImage(display);
        });
    }

    public Image getImage(ImageDescriptor desc) {
        // Keyed by the descriptor, so descriptors that compare equal share one image.
        return images.computeIfAbsent(desc, k -> desc.createImage(display));
    }

    /**
     * @param id one of the SWT.COLOR_ constants
     */
    public Color getSystemColor(int id) {
        return display.getSystemColor(id);
    }

    /**
     * @param rgb the color, as 0xRRGGBB
     */
    public Color getColor(int rgb) {
        // Colors come from SwtRegistry, not from this manager's maps.
        return SwtRegistry.getInstance().getColor(rgb);
    }

    public Color getColor(int r, int g, int b) {
        // Packs the parts as 0xRRGGBB. Example: 255, 128, 0 gives 0xFF8000. Each part must be 0 to
        // 255, or its bits reach the next part.
        return getColor(r << 16 | g << 8 | b);
    }

    public Font getFont(Font base, int height, int style) {
        // Only the family name of the base font's first FontData is kept; height and style come
        // from the arguments. Example key: Mono/10/1.
        FontData fd = base.getFontData()[0];
        String key = fd.getName() + "/" + height + "/" + style;
        return fonts.computeIfAbsent(key, k -> new Font(display, fd.getName(), height, style));
    }

    /**
     * The images this manager tracks: each must still be alive, since they are shared.
     */
    public int verifyImages() {
        // Returns how many cached images are disposed; 0 means all are alive.
        int disposed = 0;
        for(Image img : images.values()) {
            if(img.isDisposed()) {
                disposed++;
            }
        }
        return disposed;
    }
}
