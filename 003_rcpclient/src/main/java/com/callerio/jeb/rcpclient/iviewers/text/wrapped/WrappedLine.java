/*
 * Holds the position of one wrapped line: an absolute offset, the index and text of its line, and
 * offsetAtLine, with getRelativeOffset relating the two offsets.
 */
package com.callerio.jeb.rcpclient.iviewers.text.wrapped;

public class WrappedLine {
    int offset;
    int lineIndex;
    String line;
    int offsetAtLine;

    public WrappedLine(int offset, int lineIndex, String line, int offsetAtLine) {
        this.offset = offset;
        this.lineIndex = lineIndex;
        this.line = line;
        this.offsetAtLine = offsetAtLine;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getLineIndex() {
        return this.lineIndex;
    }

    public String getLine() {
        return this.line;
    }

    public int getOffsetAtLine() {
        return this.offsetAtLine;
    }

    /**
     * Offset minus offsetAtLine, e.g. 120 - 100 = 20.
     */
    public int getRelativeOffset() {
        return this.offset - this.offsetAtLine;
    }
}
