/*
 * Lets callers reach the document behind a fragment without knowing its concrete type.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.core.output.IGenericDocument;

/**
 * A fragment that shows a document of its unit.
 */
public interface IDocumentBasedFragment {
    IGenericDocument getDocument();
}
