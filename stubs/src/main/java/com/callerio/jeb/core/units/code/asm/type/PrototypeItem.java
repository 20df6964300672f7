// Stand-in for the analysis engine: a prototype, named as C writes it without a routine name.
package com.callerio.jeb.core.units.code.asm.type;

import java.util.ArrayList;
import java.util.List;

class PrototypeItem extends NativeType implements IPrototypeItem {
    private final ICallingConvention cc;
    private final List<INativeType> returnTypes;
    private final List<INativeType> parameterTypes;
    private final List<PrototypeAttribute> attributes;

    PrototypeItem(ICallingConvention cc, List<INativeType> returnTypes, List<INativeType> parameterTypes,
            List<PrototypeAttribute> attributes) {
        super(format(cc, returnTypes, parameterTypes, attributes, ""), 0);
        this.cc = cc;
        this.returnTypes = returnTypes;
        this.parameterTypes = parameterTypes;
        this.attributes = attributes;
    }

    /**
     * "int __sysv __attribute__((noreturn)) NAME(char*, ...)"; several return types are written
     * "{int, int}".
     */
    private static String format(ICallingConvention cc, List<INativeType> returnTypes, List<INativeType> parameterTypes,
            List<PrototypeAttribute> attributes, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(returnTypes.isEmpty() ? "void"
                : returnTypes.size() == 1 ? returnTypes.get(0).getSignature() : returnTypes.toString().replace('[', '{').replace(']', '}'));
        sb.append(' ').append(cc.getName());
        if(attributes.contains(PrototypeAttribute.NoReturn)) {
            sb.append(" __attribute__((noreturn))");
        }
        List<Object> params = new ArrayList<>(parameterTypes);
        if(attributes.contains(PrototypeAttribute.Variadic)) {
            params.add("...");
        }
        String p = params.toString();
        return sb.append(' ').append(name).append('(').append(p, 1, p.length() - 1).append(')').toString();
    }

    /** The name of a pointer to routines of this prototype: "int __sysv (*)(char*)". */
    String getPointerName() {
        return format(cc, returnTypes, parameterTypes, attributes, "(*)");
    }

    @Override
    public ICallingConvention getCallingConvention() {
        return cc;
    }

    @Override
    public List<INativeType> getReturnTypes() {
        return returnTypes;
    }

    @Override
    public List<INativeType> getParameterTypes() {
        return parameterTypes;
    }

    @Override
    public List<PrototypeAttribute> getPrototypeAttributes() {
        return attributes;
    }
}
