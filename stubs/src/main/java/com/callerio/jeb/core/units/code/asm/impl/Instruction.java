// Stand-in for the analysis engine: an instruction as objdump disassembled it.
package com.callerio.jeb.core.units.code.asm.impl;

import com.callerio.jeb.core.units.code.IInstruction;

class Instruction implements IInstruction {
    final long address;
    private final byte[] code;
    /** The disassembly: mnemonic and operands. */
    final String text;

    Instruction(long address, byte[] code, String text) {
        this.address = address;
        this.code = code;
        this.text = text;
    }

    @Override
    public byte[] getCode() {
        return code.clone();
    }
}
