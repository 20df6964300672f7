package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.core.IUnitCreator;

/**
 * What a parser selection gives: the parser to use (its format type) and the range of the input's
 * bytes it parses.
 *
 * @param parent the creator of the unit to make, null for the input's own
 * @param name the name of the unit to make, null for the input's name
 */
public record ParserSelectionInformation(IUnitCreator parent, String name, String wantedType, long offset,
        long size) {
}
