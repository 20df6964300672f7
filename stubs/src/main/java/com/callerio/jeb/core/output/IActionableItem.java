// Stand-in for the analysis engine: an element of a document that stands for an object of its
// unit, known by an id (see IInteractiveUnit.getAddressOfItem and getItemObject).
package com.callerio.jeb.core.output;

public interface IActionableItem extends IItem {
    /** Non-zero. */
    long getItemId();
}
