// Stand-in for the analysis engine: the processors whose code the engine knows.
package com.callerio.jeb.core.units.codeobject;

public enum ProcessorType {
    X86,
    X86_64,
    ARM,
    ARM64,
    MIPS,
    MIPS64
}
