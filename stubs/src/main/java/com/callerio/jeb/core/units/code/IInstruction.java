// Stand-in for the analysis engine: a machine instruction of a native code unit.
package com.callerio.jeb.core.units.code;

public interface IInstruction {
    /** The instruction's bytes, in the order memory holds them. */
    byte[] getCode();

    /**
     * The disassembly: mnemonic and operands.
     *
     * @param context the address where the instruction is
     */
    String format(Object context);

    /** The processor mode the instruction is decoded in, in bits: 64, 32. */
    int getProcessorMode();
}
