// Stand-in for the analysis engine: a run of a line that shows an item of the unit.
package com.callerio.jeb.core.output.text.impl;

import com.callerio.jeb.core.output.text.ITextItem;

public class TextItem implements ITextItem {
    private final int offset;
    private final int length;
    private final long itemId;

    public TextItem(int offset, int length, long itemId) {
        this.offset = offset;
        this.length = length;
        this.itemId = itemId;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public long getItemId() {
        return itemId;
    }
}
