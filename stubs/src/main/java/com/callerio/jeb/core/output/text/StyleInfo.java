// Stand-in for the analysis engine: the colors of a class of items, as 0xRRGGBB values; null
// means the default color.
package com.callerio.jeb.core.output.text;

public class StyleInfo {
    private final Integer foregroundColor;
    private final Integer backgroundColor;

    public StyleInfo(Integer foregroundColor, Integer backgroundColor) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }

    public Integer getForegroundColor() {
        return foregroundColor;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }
}
