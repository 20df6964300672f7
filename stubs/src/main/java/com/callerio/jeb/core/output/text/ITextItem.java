// Stand-in for the analysis engine: a run of characters of a line that shows an item.
package com.callerio.jeb.core.output.text;

import com.callerio.jeb.core.output.IActionableItem;

public interface ITextItem extends IActionableItem {
    int getOffset();

    int getLength();
}
