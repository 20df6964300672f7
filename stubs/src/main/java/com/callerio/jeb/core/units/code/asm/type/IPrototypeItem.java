// Stand-in for the analysis engine: a routine's prototype: its calling convention, return and
// parameter types and attributes. Its name is its C form without a routine name, such as
// "int __sysv (char*, ...)", which TypeStringParser.parseSignature reads back.
package com.callerio.jeb.core.units.code.asm.type;

import java.util.List;

public interface IPrototypeItem extends INativeType {
    ICallingConvention getCallingConvention();

    /** None for a routine that returns nothing. */
    List<INativeType> getReturnTypes();

    List<INativeType> getParameterTypes();

    List<PrototypeAttribute> getPrototypeAttributes();
}
