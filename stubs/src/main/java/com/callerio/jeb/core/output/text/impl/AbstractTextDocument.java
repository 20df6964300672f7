// Stand-in for the analysis engine: a text document with one anchor per line, anchor i being line
// i. Subclasses give the lines and their addresses.
package com.callerio.jeb.core.output.text.impl;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.output.text.IAnchor;
import com.callerio.jeb.core.output.text.ICoordinates;
import com.callerio.jeb.core.output.text.ILine;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.ITextDocumentPart;
import com.callerio.jeb.core.output.text.ITextItem;
import com.callerio.jeb.core.units.IUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractTextDocument implements ITextDocument {
    private final IUnit unit;
    private boolean disposed;

    protected AbstractTextDocument(IUnit unit) {
        this.unit = unit;
    }

    protected abstract int getLineCount();

    protected abstract String getLineText(int index);

    protected List<? extends ITextItem> getLineItems(int index) {
        return Collections.emptyList();
    }

    /** The address of a line, or null. */
    protected abstract String getLineAddress(int index);

    /** The first line with that address, or -1. */
    protected abstract int findLine(String address);

    /** The coarse form of an address; the same address by default. */
    protected String toCoarseAddress(String address) {
        return address;
    }

    protected void verify() {
        if(disposed) {
            throw new IllegalStateException("The document was disposed");
        }
    }

    @Override
    public IUnit getUnit() {
        return unit;
    }

    @Override
    public long getFirstAnchor() {
        return 0;
    }

    @Override
    public long getAnchorCount() {
        verify();
        return getLineCount();
    }

    @Override
    public ITextDocumentPart getDocumentPart(long anchorId, int linesAfter) {
        return getDocumentPart(anchorId, linesAfter, 0);
    }

    @Override
    public ITextDocumentPart getDocumentPart(long anchorId, int linesAfter, int linesBefore) {
        verify();
        int count = getLineCount();
        long begin = Math.max(0, anchorId - Math.max(0, linesBefore));
        long end = Math.min(count, anchorId + Math.max(0, linesAfter));
        List<Line> lines = new ArrayList<>();
        List<IAnchor> anchors = new ArrayList<>();
        for(long i = begin; i < end; i++) {
            int index = (int)i;
            anchors.add(new Anchor(i, lines.size()));
            lines.add(new Line(getLineText(index), getLineItems(index)));
        }
        return new Part(lines, anchors);
    }

    @Override
    public String coordinatesToAddress(ICoordinates coordinates) {
        verify();
        if(coordinates == null || coordinates.getLineDelta() != 0 || coordinates.getAnchorId() < 0
                || coordinates.getAnchorId() >= getLineCount()) {
            return null;
        }
        return getLineAddress((int)coordinates.getAnchorId());
    }

    @Override
    public String coordinatesToAddress(ICoordinates coordinates, AddressConversionPrecision precision) {
        String address = coordinatesToAddress(coordinates);
        if(address != null && precision == AddressConversionPrecision.COARSE) {
            address = toCoarseAddress(address);
        }
        return address;
    }

    @Override
    public ICoordinates addressToCoordinates(String address) {
        verify();
        if(address == null) {
            return null;
        }
        int index = findLine(address);
        return index < 0 ? null : new Coordinates(index, 0, 0);
    }

    @Override
    public void dispose() {
        disposed = true;
    }

    static class Anchor implements IAnchor {
        private final long id;
        private final int lineIndex;

        Anchor(long id, int lineIndex) {
            this.id = id;
            this.lineIndex = lineIndex;
        }

        @Override
        public long getIdentifier() {
            return id;
        }

        @Override
        public int getLineIndex() {
            return lineIndex;
        }
    }

    static class Line implements ILine {
        private final String text;
        private final List<? extends ITextItem> items;

        Line(String text, List<? extends ITextItem> items) {
            this.text = text;
            this.items = items;
        }

        @Override
        public CharSequence getText() {
            return text;
        }

        @Override
        public List<? extends ITextItem> getItems() {
            return items;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    static class Part implements ITextDocumentPart {
        private final List<Line> lines;
        private final List<IAnchor> anchors;

        Part(List<Line> lines, List<IAnchor> anchors) {
            this.lines = lines;
            this.anchors = anchors;
        }

        @Override
        public List<? extends ILine> getLines() {
            return lines;
        }

        @Override
        public ILine getLine(int index) {
            return lines.get(index);
        }

        @Override
        public List<? extends IAnchor> getAnchors() {
            return anchors;
        }
    }
}
