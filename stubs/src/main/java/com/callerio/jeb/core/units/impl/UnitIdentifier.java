// Stand-in for the analysis engine: the parser of a kind of unit the stand-in makes, telling its
// inputs by the magic number their bytes start with.
package com.callerio.jeb.core.units.impl;

import com.callerio.jeb.core.IPluginInformation;
import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.units.IUnitIdentifier;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Map;

class UnitIdentifier implements IUnitIdentifier, IPluginInformation {
    private final String formatType;
    private final String description;
    private final int[] magics;

    /**
     * @param magics the big-endian 32-bit numbers its inputs may start with; none: it identifies no
     *            input, and accepts any
     */
    UnitIdentifier(String formatType, String description, int... magics) {
        this.formatType = formatType;
        this.description = description;
        this.magics = magics;
    }

    @Override
    public String getFormatType() {
        return formatType;
    }

    @Override
    public IPluginInformation getPluginInformation() {
        return this;
    }

    @Override
    public String getName() {
        return formatType;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /** The stand-in's parsers name no author and have no version. */
    @Override
    public String getAuthor() {
        return null;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public boolean canIdentify(IInput input, IUnitCreator parent, String name, Map<String, Object> hints)
            throws IOException {
        int head;
        try(DataInputStream in = new DataInputStream(input.getStream())) {
            head = in.readInt();
        }
        catch(EOFException e) {
            return false;
        }
        for(int magic : magics) {
            if(head == magic) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean acceptAnyInputBytes() {
        return magics.length == 0;
    }
}
