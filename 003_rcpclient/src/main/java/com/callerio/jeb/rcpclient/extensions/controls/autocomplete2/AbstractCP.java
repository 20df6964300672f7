/*
 * Stores where a completion goes and applies it by replacing that range of the document; the caret
 * then lands cursorPosition characters past the replacement offset. Subclasses still supply the
 * rest of ICompletionProposal: the image, the additional information and the context information.
 */
package com.callerio.jeb.rcpclient.extensions.controls.autocomplete2;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Point;

/**
 * A completion proposal that replaces a range of the document with its replacement string, which
 * is also the text it shows.
 */
public abstract class AbstractCP implements ICompletionProposal {
    private String replacementString;
    private int replacementOffset;
    private int replacementLength;
    private int cursorPosition;

    /**
     * @param cursorPosition where the caret goes, relative to the replacement offset
     */
    public AbstractCP(String replacementString, int replacementOffset, int replacementLength, int cursorPosition) {
        this.replacementString = replacementString;
        this.replacementOffset = replacementOffset;
        this.replacementLength = replacementLength;
        this.cursorPosition = cursorPosition;
    }

    @Override
    public void apply(IDocument document) {
        try {
            // Replaces replacementLength characters starting at the offset; a length of 0 only
            // inserts.
            document.replace(replacementOffset, replacementLength, replacementString);
        }
        catch(BadLocationException e) {
            // the document changed since the proposal was made: it is left as it is
        }
    }

    @Override
    public Point getSelection(IDocument document) {
        // A zero length puts a caret with no selected text; for example, offset 10 and cursor
        // position 4 put the caret at 14.
        return new Point(replacementOffset + cursorPosition, 0);
    }

    @Override
    public String getDisplayString() {
        return replacementString;
    }
}
