// Stand-in for the analysis engine: one way of showing a unit, which makes its document on demand.
package com.callerio.jeb.core.output;

public interface IUnitDocumentPresentation {
    /** An identifier, unique within the unit's presentations. */
    long getId();

    String getLabel();

    /** Whether this is the unit's main presentation. */
    boolean isDefaultRepresentation();

    /** A new document, owned (and disposed) by the caller. */
    IGenericDocument getDocument();
}
