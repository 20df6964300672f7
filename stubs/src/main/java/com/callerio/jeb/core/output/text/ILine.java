// Stand-in for the analysis engine: a line of a text document.
package com.callerio.jeb.core.output.text;

import java.util.List;

public interface ILine {
    CharSequence getText();

    /** The items shown on the line, by offset. */
    List<? extends ITextItem> getItems();
}
