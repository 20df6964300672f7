// Stand-in for the analysis engine: the calling conventions of a processor: the usual ones that the
// stand-in knows (the first of each processor its default), written in its own text, and those
// added since.
package com.callerio.jeb.core.units.code.asm.type;

import com.callerio.jeb.core.units.codeobject.ProcessorType;

import java.util.ArrayList;
import java.util.List;

class CallingConventionManager implements ICallingConventionManager {
    private static final String KNOWN = """
            name: __cdecl
            processors: [x86]
            spoiled_registers: [eax, ecx, edx]
            return_address_location: stack@0
            inputs: [stack@1]
            outputs: [eax]
            output_pairs: [eax+edx]
            notes: "arguments pushed on the stack from right to left, which the caller cleans"

            name: __stdcall
            processors: [x86]
            flags: [STACK_CLEANED_BY_CALLEE]
            spoiled_registers: [eax, ecx, edx]
            return_address_location: stack@0
            inputs: [stack@1]
            outputs: [eax]
            notes: "arguments on the stack, which the routine cleans"

            name: __fastcall
            processors: [x86]
            flags: [STACK_CLEANED_BY_CALLEE]
            spoiled_registers: [eax, ecx, edx]
            return_address_location: stack@0
            inputs: [ecx, edx, stack@1]
            outputs: [eax]

            names: [__sysv, __sysv64]
            processors: [x86_64]
            flags: [SUPPORT_FLOAT]
            spoiled_registers: [rax, rcx, rdx, rsi, rdi, r8, r9, r10, r11]
            return_address_location: stack@0
            inputs: [rdi, rsi, rdx, rcx, r8, r9, stack@1]
            outputs: [rax]
            output_pairs: [rax+rdx]
            input_floats: [xmm0, xmm1, xmm2, xmm3, xmm4, xmm5, xmm6, xmm7]
            output_float: xmm0
            notes: "System V AMD64 ABI"

            name: __ms64
            processors: [x86_64]
            flags: [SUPPORT_FLOAT]
            spoiled_registers: [rax, rcx, rdx, r8, r9, r10, r11]
            return_address_location: stack@0
            inputs: [rcx, rdx, r8, r9, stack@5]
            outputs: [rax]
            input_floats: [xmm0, xmm1, xmm2, xmm3]
            output_float: xmm0
            notes: "Microsoft x64, 32 bytes of shadow space above the return address"

            name: __aapcs
            processors: [arm]
            spoiled_registers: [r0, r1, r2, r3, r12, lr]
            return_address_location: lr
            inputs: [r0, r1, r2, r3, stack@0]
            outputs: [r0]
            output_pairs: [r0+r1]

            name: __aapcs64
            processors: [arm64]
            flags: [SUPPORT_FLOAT]
            spoiled_registers: [x0, x1, x2, x3, x4, x5, x6, x7, x8, x9, x10, x11, x12, x13, x14, x15, x16, x17, x30]
            return_address_location: x30
            inputs: [x0, x1, x2, x3, x4, x5, x6, x7, stack@0]
            outputs: [x0]
            output_pairs: [x0+x1]

            name: __o32
            processors: [mips]
            spoiled_registers: [v0, v1, a0, a1, a2, a3, t0, t1, t2, t3, t4, t5, t6, t7, t8, t9]
            return_address_location: ra
            inputs: [a0, a1, a2, a3, stack@4]
            outputs: [v0]
            output_pairs: [v0+v1]

            name: __n64
            processors: [mips64]
            spoiled_registers: [v0, v1, a0, a1, a2, a3, t0, t1, t2, t3, t4, t5, t6, t7, t8, t9]
            return_address_location: ra
            inputs: [a0, a1, a2, a3, t0, t1, t2, t3, stack@0]
            outputs: [v0]
            """;

    private final List<ICallingConvention> conventions = new ArrayList<>();

    /** @param processor null for those of every processor */
    CallingConventionManager(ProcessorType processor) {
        for(String text : KNOWN.split("\n\n")) {
            ICallingConvention cc = CallingConventionUtil.parse(text).build();
            if(processor == null || cc.getProcessors().contains(processor)) {
                conventions.add(cc);
            }
        }
    }

    @Override
    public List<ICallingConvention> getConventions() {
        return conventions;
    }

    @Override
    public ICallingConvention getDefaultConvention() {
        return conventions.get(0);
    }

    @Override
    public ICallingConvention getConvention(String name) {
        for(ICallingConvention cc : conventions) {
            if(cc.getName().equals(name) || cc.getAlternateNames().contains(name)) {
                return cc;
            }
        }
        return null;
    }

    @Override
    public void addConvention(ICallingConvention cc) {
        conventions.add(cc);
    }
}
