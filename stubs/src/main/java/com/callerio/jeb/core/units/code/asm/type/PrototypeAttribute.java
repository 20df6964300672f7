// Stand-in for the analysis engine: what a prototype may tell beyond its types.
package com.callerio.jeb.core.units.code.asm.type;

public enum PrototypeAttribute {
    /** The routine does not return: __attribute__((noreturn)) or __declspec(noreturn) in C. */
    NoReturn,
    /** More parameters may follow the last one: "..." in C. */
    Variadic
}
