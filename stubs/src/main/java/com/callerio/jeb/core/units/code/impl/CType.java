// Stand-in for the analysis engine: a type used by the code unit.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.units.code.ICodeClass;
import com.callerio.jeb.core.units.code.ICodeType;

class CType extends CodeItem implements ICodeType {
    CClass implementingClass;

    CType(long itemId, String signature) {
        super(itemId, signature);
    }

    @Override
    public ICodeClass getImplementingClass() {
        return implementingClass;
    }

    @Override
    public int getGenericFlags() {
        return implementingClass == null ? 0 : implementingClass.getGenericFlags();
    }

    @Override
    public boolean isInternal() {
        return implementingClass != null;
    }

    @Override
    String getJavaSignature() {
        return toJava(getSignature());
    }
}
