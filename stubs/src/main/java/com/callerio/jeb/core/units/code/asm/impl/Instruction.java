// Stand-in for the analysis engine: an instruction as objdump disassembled it, which is also its
// item in the unit.
package com.callerio.jeb.core.units.code.asm.impl;

import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.asm.items.INativeInstructionItem;
import com.callerio.jeb.core.units.code.asm.items.InstructionHints;

class Instruction implements IInstruction, INativeInstructionItem {
    final long address;
    private final byte[] code;
    /** The disassembly: mnemonic and operands. */
    final String text;
    /** The routine it is in, and the processor mode in bits, set by the unit. */
    Routine routine;
    int mode;
    private InstructionHints hints;

    Instruction(long address, byte[] code, String text) {
        this.address = address;
        this.code = code;
        this.text = text;
    }

    @Override
    public byte[] getCode() {
        return code.clone();
    }

    @Override
    public String format(Object context) {
        return text;
    }

    @Override
    public int getProcessorMode() {
        return mode;
    }

    @Override
    public long getMemoryAddress() {
        return address;
    }

    @Override
    public long getMemorySize() {
        return code.length;
    }

    /** The routine's name on its first instruction. */
    @Override
    public String getLabel() {
        return routine.address == address ? routine.getName() : null;
    }

    @Override
    public IInstruction getInstruction() {
        return this;
    }

    @Override
    public InstructionHints getHints(boolean create) {
        if(hints == null && create) {
            hints = new InstructionHints();
        }
        return hints;
    }
}
