// Stand-in for the analysis engine: an element shown in a document.
package com.callerio.jeb.core.output;

public interface IItem {
}
