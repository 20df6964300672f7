// Stand-in for the analysis engine: the decompiler of a native code unit, which holds settings.
// It gives a routine's source as its prototype and its instructions as comments
// (NativeSourceUnit).
package com.callerio.jeb.core.units.code.asm.impl;

import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.ISourceUnit;
import com.callerio.jeb.core.units.code.asm.decompiler.INativeDecompilerUnit;
import com.callerio.jeb.core.units.code.impl.AbstractDecompilerUnit;

import java.util.LinkedHashMap;
import java.util.Map;

class NativeDecompilerUnit extends AbstractDecompilerUnit implements INativeDecompilerUnit<IInstruction> {
    private final Map<Routine, NativeSourceUnit> sources = new LinkedHashMap<>();

    NativeDecompilerUnit(NativeCodeUnit code) {
        super("decompiler", code, "gendec", "Settings of the native decompiler");
    }

    @Override
    public String getFormatType() {
        return "gendec";
    }

    @Override
    public String getDescription() {
        return "Decompiler of " + getCodeUnit().getName();
    }

    /** Decompiles the routine at the address, or the one holding the instruction there. */
    @Override
    public boolean decompile(String address) {
        Routine r = getRoutine(address);
        if(r == null) {
            return false;
        }
        addSource(sources, r, () -> new NativeSourceUnit(this, r));
        return true;
    }

    @Override
    public ISourceUnit getDecompiledUnit(String address) {
        Routine r = getRoutine(address);
        synchronized(sources) {
            return sources.get(r);
        }
    }

    private Routine getRoutine(String address) {
        for(Routine r : ((NativeCodeUnit)getCodeUnit()).getInternalMethods()) {
            if(r.getAddress().equals(address)
                    || r.instructions.stream().anyMatch(insn -> insn.getAddress().equals(address))) {
                return r;
            }
        }
        return null;
    }
}
