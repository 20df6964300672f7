// Stand-in for the analysis engine: a parser, which tells the inputs whose units it makes by their
// bytes.
package com.callerio.jeb.core.units;

import com.callerio.jeb.core.IPluginInformation;
import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.input.IInput;

import java.io.IOException;
import java.util.Map;

public interface IUnitIdentifier {
    /** The format type of the units it makes (see {@link IUnit#getFormatType()}). */
    String getFormatType();

    IPluginInformation getPluginInformation();

    /**
     * Whether the input's bytes are of its format. The stand-in's parsers read the bytes alone:
     * the parent, name and hints may be null.
     */
    boolean canIdentify(IInput input, IUnitCreator parent, String name, Map<String, Object> hints)
            throws IOException;

    /** Whether it can make a unit of any bytes, even those it does not identify. */
    boolean acceptAnyInputBytes();
}
