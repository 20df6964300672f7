/*
 * Maps code items to the icon path, flag overlay and text colors that the client shows for them.
 * getCodeNodeIcon picks the path and overlay from the item's kind and generic flags,
 * getCodeNodeIcon2 turns that pair into an image through the asset manager, and
 * getCodeNodeTextColors picks colors by whether the item is internal.
 */
package com.callerio.jeb.rcpclient.parts.units.code;

import com.callerio.jeb.core.units.code.ICodeClass;
import com.callerio.jeb.core.units.code.ICodeField;
import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.ICodeMethod;
import com.callerio.jeb.core.units.code.ICodePackage;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.rcpclient.AssetManagerOverlay;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.util.base.Couple;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Icons and colors of the items of code units.
 */
public class CodeFragmentUtil {
    /**
     * @param unit the item's unit, may be null
     * @return the path of the item's icon (by its kind), and the overlay showing its static,
     *         final and abstract flags (null if it has none of them)
     */
    public static Couple<String, AssetManagerOverlay> getCodeNodeIcon(ICodeItem item, ICodeUnit unit) {
        int flags = item.getGenericFlags();
        String path;
        // Kinds are tested in this order, and any item that matches none of them, including a
        // class without the interface flag, gets the class icon.
        if(item instanceof ICodePackage) {
            path = "eclipse/package_obj.png";
        }
        else if(item instanceof ICodeMethod) {
            path = "eclipse/methpub_obj.png";
        }
        else if(item instanceof ICodeField) {
            path = "eclipse/field_public_obj.png";
        }
        else if(item instanceof ICodeClass && (flags & ICodeItem.FLAG_INTERFACE) != 0) {
            path = "eclipse/int_obj.png";
        }
        else {
            path = "eclipse/class_obj.png";
        }

        AssetManagerOverlay overlay = null;
        // The overlay is made only when one of the three flags is set, so an item with none of
        // them gets null.
        if((flags & (ICodeItem.FLAG_STATIC | ICodeItem.FLAG_FINAL | ICodeItem.FLAG_ABSTRACT)) != 0) {
            overlay = new AssetManagerOverlay();
            if((flags & ICodeItem.FLAG_STATIC) != 0) {
                overlay.set(AssetManagerOverlay.TOP_RIGHT, "eclipse/static_co.png");
            }
            // Final takes the bottom-right corner ahead of abstract: with both flags set, only the
            // final mark shows.
            if((flags & ICodeItem.FLAG_FINAL) != 0) {
                overlay.set(AssetManagerOverlay.BOTTOM_RIGHT, "eclipse/final_co.png");
            }
            else if((flags & ICodeItem.FLAG_ABSTRACT) != 0 && (flags & ICodeItem.FLAG_INTERFACE) == 0) {
                overlay.set(AssetManagerOverlay.BOTTOM_RIGHT, "eclipse/abstract_co.png");
            }
        }
        return new Couple<>(path, overlay);
    }

    /**
     * @return the item's icon, with its overlay
     */
    public static Image getCodeNodeIcon2(ICodeItem item, ICodeUnit unit) {
        Couple<String, AssetManagerOverlay> r = getCodeNodeIcon(item, unit);
        return UIAssetManager.getInstance().getImage(r.getFirst(), r.getSecond());
    }

    /**
     * @return the foreground and background colors of the item's text (either may be null), or null
     *         for the default colors: an item the unit does not define is grayed
     */
    public static Couple<Color, Color> getCodeNodeTextColors(ICodeItem item, ICodeUnit unit) {
        // Internal items keep the default colors, and every other item gets dark gray text on the
        // default background.
        if(item.isInternal()) {
            return null;
        }
        return new Couple<>(UIAssetManager.getInstance().getSystemColor(SWT.COLOR_DARK_GRAY), null);
    }
}
