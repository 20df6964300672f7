// Stand-in for the analysis engine: the register banks of the processors the engine knows: their
// general-purpose registers, program counter and flags.
package com.callerio.jeb.core.units.code.asm.processor;

import com.callerio.jeb.core.units.codeobject.ProcessorType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class RegisterBankService {
    private static final RegisterBankService instance = new RegisterBankService();

    private final Map<ProcessorType, IRegisterBank> banks = new EnumMap<>(ProcessorType.class);

    public static RegisterBankService getInstance() {
        return instance;
    }

    private RegisterBankService() {
        String mips = "zero at v0 v1 a0 a1 a2 a3 t0 t1 t2 t3 t4 t5 t6 t7 s0 s1 s2 s3 s4 s5 s6 s7 t8 t9 k0 k1 gp sp fp ra"
                + " pc hi lo";
        add(ProcessorType.X86, 32, "eax ecx edx ebx esp ebp esi edi eip eflags");
        add(ProcessorType.X86_64, 64,
                "rax rcx rdx rbx rsp rbp rsi rdi r8 r9 r10 r11 r12 r13 r14 r15 rip rflags");
        add(ProcessorType.ARM, 32, "r0 r1 r2 r3 r4 r5 r6 r7 r8 r9 r10 r11 r12 sp lr pc cpsr");
        add(ProcessorType.ARM64, 64, "x0 x1 x2 x3 x4 x5 x6 x7 x8 x9 x10 x11 x12 x13 x14 x15 x16 x17 x18 x19 x20"
                + " x21 x22 x23 x24 x25 x26 x27 x28 x29 x30 sp pc nzcv");
        add(ProcessorType.MIPS, 32, mips);
        add(ProcessorType.MIPS64, 64, mips);
    }

    private void add(ProcessorType type, int bits, String names) {
        String[] regs = names.split(" ");
        banks.put(type, verbosity -> {
            StringBuilder sb = new StringBuilder(String.format("%s: %d registers", type, regs.length));
            for(int i = 0; i < regs.length; i++) {
                sb.append('\n').append(verbosity >= 1 ? String.format("%3d  %-8s %d bits", i, regs[i], bits) : regs[i]);
            }
            return sb.toString();
        });
    }

    public Collection<ProcessorType> getSupportedProcessors() {
        return banks.keySet();
    }

    /** The register bank of a processor; null if the engine knows none. */
    public IRegisterBank get(ProcessorType type) {
        return banks.get(type);
    }
}
