// Stand-in for the analysis engine: a constant string of a code unit.
package com.callerio.jeb.core.units.code;

public interface ICodeString {
    /** The id of the string in its unit's documents. */
    long getItemId();

    String getValue();

    /** Where the string is first used, or null. */
    String getAddress();
}
