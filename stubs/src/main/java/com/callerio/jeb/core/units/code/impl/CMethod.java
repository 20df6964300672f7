// Stand-in for the analysis engine: a method defined or called by the code unit.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.units.code.android.dex.IDexMethod;

import java.util.List;
import java.util.stream.Collectors;

class CMethod extends CodeItem implements IDexMethod {
    final CType classType;
    final String name;
    /** The descriptor, such as "(I)V". */
    final String descriptor;
    final CType returnType;
    final List<CType> parameterTypes;

    CMethod(long itemId, CType classType, String name, String descriptor, CType returnType,
            List<CType> parameterTypes) {
        super(itemId, classType.getSignature() + "->" + name + descriptor);
        this.classType = classType;
        this.name = name;
        this.descriptor = descriptor;
        this.returnType = returnType;
        this.parameterTypes = parameterTypes;
    }

    @Override
    public CType getReturnType() {
        return returnType;
    }

    @Override
    String getOriginalName() {
        return name;
    }

    @Override
    String getJavaSignature() {
        return classType.getJavaSignature() + "." + name + "("
                + parameterTypes.stream().map(CType::getJavaSignature).collect(Collectors.joining(", ")) + ")";
    }
}
