// Stand-in for the analysis engine: the decompiler of a native code unit, which holds settings.
// The stand-in decompiles no native code.
package com.callerio.jeb.core.units.code.asm.impl;

import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.ISourceUnit;
import com.callerio.jeb.core.units.code.asm.decompiler.INativeDecompilerUnit;
import com.callerio.jeb.core.units.code.impl.AbstractDecompilerUnit;

class NativeDecompilerUnit extends AbstractDecompilerUnit implements INativeDecompilerUnit<IInstruction> {
    NativeDecompilerUnit(NativeCodeUnit code) {
        super("decompiler", code);
    }

    @Override
    public String getFormatType() {
        return "gendec";
    }

    @Override
    public String getDescription() {
        return "Decompiler of " + getCodeUnit().getName();
    }

    /** Nothing is decompiled. */
    @Override
    public boolean decompile(String address) {
        return false;
    }

    @Override
    public ISourceUnit getDecompiledUnit(String address) {
        return null;
    }
}
