// Stand-in for the analysis engine: a run of lines of a text document, with their anchors.
package com.callerio.jeb.core.output.text;

import java.util.List;

public interface ITextDocumentPart {
    List<? extends ILine> getLines();

    ILine getLine(int index);

    /** The anchors starting in this part, in order. */
    List<? extends IAnchor> getAnchors();
}
