// Stand-in for the analysis engine: a machine instruction of a native code unit.
package com.callerio.jeb.core.units.code;

public interface IInstruction {
    /** The instruction's bytes, in the order memory holds them. */
    byte[] getCode();
}
