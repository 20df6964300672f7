// Stand-in for the analysis engine: a document made by a unit's formatter.
package com.callerio.jeb.core.output;

public interface IGenericDocument {
    /** Release the document; its other methods throw afterwards. */
    void dispose();
}
