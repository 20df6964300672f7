// Stand-in for the analysis engine: a text document. Its lines are grouped under anchors (here,
// one anchor per line, numbered from the first anchor); a position in it is given by coordinates.
package com.callerio.jeb.core.output.text;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.output.IGenericDocument;
import com.callerio.jeb.core.units.IUnit;

public interface ITextDocument extends IGenericDocument {
    /** The unit the document shows, or null. */
    IUnit getUnit();

    long getFirstAnchor();

    long getAnchorCount();

    /** The lines of up to {@code linesAfter} anchors from the given anchor. */
    ITextDocumentPart getDocumentPart(long anchorId, int linesAfter);

    /**
     * The lines of up to {@code linesBefore} anchors before the given anchor, then up to
     * {@code linesAfter} anchors from it.
     */
    ITextDocumentPart getDocumentPart(long anchorId, int linesAfter, int linesBefore);

    /** The address at a position, or null. */
    String coordinatesToAddress(ICoordinates coordinates);

    /**
     * The address at a position; with {@link AddressConversionPrecision#COARSE}, the address of
     * the enclosing item (a method rather than a place in its body).
     */
    String coordinatesToAddress(ICoordinates coordinates, AddressConversionPrecision precision);

    /** The first position with that address, or null. */
    ICoordinates addressToCoordinates(String address);

    /** The whole text, lines ended by '\n'. */
    default String format() {
        return TextDocumentUtil.getText(this);
    }
}
