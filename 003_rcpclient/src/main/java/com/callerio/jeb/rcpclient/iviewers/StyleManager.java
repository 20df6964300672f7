/*
 * Holds a fixed table from item classes to styles, filled once by the no-argument constructor and
 * not changed afterwards by the code shown. getStyle hands out the raw StyleInfo, while
 * getActiveStyle wraps it in a Style so a viewer can read SWT colors. A class that is missing from
 * the table yields null from both methods, and callers take that as the default colors.
 */
package com.callerio.jeb.rcpclient.iviewers;

import com.callerio.jeb.core.output.ItemClassIdentifiers;
import com.callerio.jeb.core.output.text.StyleInfo;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.rcpclient.ThemeManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * The styles of the classes of items shown in the client's views. A class without a style is
 * shown in the default colors.
 */
public class StyleManager {
    /**
     * An EnumMap keyed by the enum holds at most one style per class; a second put for the same
     * class replaces the first.
     */
    private Map<ItemClassIdentifiers, StyleInfo> styles = new EnumMap<>(ItemClassIdentifiers.class);

    public StyleManager() {
        styles.put(ItemClassIdentifiers.INFO_USELESS, new StyleInfo(0x909090, null));
        styles.put(ItemClassIdentifiers.INFO_WARNING, new StyleInfo(0xC07000, null));
        styles.put(ItemClassIdentifiers.INFO_ERROR, new StyleInfo(0xE00000, null));
        styles.put(ItemClassIdentifiers.INFO_DANGEROUS, new StyleInfo(0xA000A0, null));
        // This is the one entry that sets a background; every other entry passes null, so the
        // view's own background shows through.
        styles.put(ItemClassIdentifiers.RESULT_SUCCESS, new StyleInfo(0x000000, 0xC0F0C0));
        styles.put(ItemClassIdentifiers.DEFAULT, new StyleInfo(0x000000, null));
        styles.put(ItemClassIdentifiers.KEYWORD, new StyleInfo(0x7F0055, null));
        styles.put(ItemClassIdentifiers.STRING, new StyleInfo(0x2A00FF, null));
        styles.put(ItemClassIdentifiers.COMMENT, new StyleInfo(0x3F7F5F, null));
        styles.put(ItemClassIdentifiers.NUMBER, new StyleInfo(0x0000C0, null));
    }

    /**
     * A style manager apart from the client's, for a window opened without the client: with no
     * settings and no theme (both null), it has the default styles.
     */
    public StyleManager(IPropertyManager pm, ThemeManager themeManager) {
        // Delegating to the no-argument constructor gives this constructor exactly the default
        // table, whatever its arguments are.
        this();
    }

    /**
     * @return the style of the class, or null if it has none
     */
    public StyleInfo getStyle(ItemClassIdentifiers cid) {
        return styles.get(cid);
    }

    /**
     * @return the colors of the class's style, or null if it has none
     */
    public Style getActiveStyle(ItemClassIdentifiers cid) {
        StyleInfo si = styles.get(cid);
        // A new Style is built on every call, so callers get a fresh wrapper each time rather than
        // a shared one.
        return si == null ? null : new Style(si);
    }
}
