// Stand-in for the analysis engine: helpers over document parts.
package com.callerio.jeb.core.output.text;

import java.util.ArrayList;
import java.util.List;

public class TextPartUtil {
    /** Where a line of a part is: its anchor, its index within that anchor, its index in the part. */
    public static class LineInfo {
        private final long anchorId;
        private final int anchoredLineIndex;
        private final int partLineIndex;

        LineInfo(long anchorId, int anchoredLineIndex, int partLineIndex) {
            this.anchorId = anchorId;
            this.anchoredLineIndex = anchoredLineIndex;
            this.partLineIndex = partLineIndex;
        }

        public long getAnchorId() {
            return anchorId;
        }

        public int getAnchoredLineIndex() {
            return anchoredLineIndex;
        }

        public int getPartLineIndex() {
            return partLineIndex;
        }
    }

    /** The part's lines, each ended by '\n' but the last. */
    public static String buildRawTextFromPart(ITextDocumentPart part) {
        StringBuilder sb = new StringBuilder();
        List<? extends ILine> lines = part.getLines();
        for(int i = 0; i < lines.size(); i++) {
            if(i > 0) {
                sb.append('\n');
            }
            sb.append(lines.get(i).getText());
        }
        return sb.toString();
    }

    /** The lines of the part that follow its first anchor; lines before it are left out. */
    public static List<LineInfo> iterateLines(ITextDocumentPart part) {
        List<LineInfo> r = new ArrayList<>();
        List<? extends IAnchor> anchors = part.getAnchors();
        int nlines = part.getLines().size();
        for(int a = 0; a < anchors.size(); a++) {
            IAnchor anchor = anchors.get(a);
            int end = a + 1 < anchors.size() ? anchors.get(a + 1).getLineIndex() : nlines;
            for(int i = anchor.getLineIndex(); i < end; i++) {
                r.add(new LineInfo(anchor.getIdentifier(), i - anchor.getLineIndex(), i));
            }
        }
        return r;
    }

    /** The index in the part of the line at these coordinates, or -1. */
    public static int coordinatesToLineIndex(ITextDocumentPart part, ICoordinates coord) {
        List<? extends IAnchor> anchors = part.getAnchors();
        for(int a = 0; a < anchors.size(); a++) {
            IAnchor anchor = anchors.get(a);
            if(anchor.getIdentifier() == coord.getAnchorId()) {
                int end = a + 1 < anchors.size() ? anchors.get(a + 1).getLineIndex() : part.getLines().size();
                int index = anchor.getLineIndex() + coord.getLineDelta();
                return index < end ? index : -1;
            }
        }
        return -1;
    }

    /** The id of the part's last anchor, or -1 if it has none. */
    public static long getLastAnchorId(ITextDocumentPart part) {
        List<? extends IAnchor> anchors = part.getAnchors();
        return anchors.isEmpty() ? -1 : anchors.get(anchors.size() - 1).getIdentifier();
    }
}
