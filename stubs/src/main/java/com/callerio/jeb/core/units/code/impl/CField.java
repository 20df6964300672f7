// Stand-in for the analysis engine: a field defined or used by the code unit.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.units.code.android.dex.IDexField;

class CField extends CodeItem implements IDexField {
    final CType classType;
    final String name;
    final CType fieldType;

    CField(long itemId, CType classType, String name, CType fieldType) {
        super(itemId, classType.getSignature() + "->" + name + ":" + fieldType.getSignature());
        this.classType = classType;
        this.name = name;
        this.fieldType = fieldType;
    }

    @Override
    public CType getFieldType() {
        return fieldType;
    }

    @Override
    String getOriginalName() {
        return name;
    }

    @Override
    String getJavaSignature() {
        return classType.getJavaSignature() + "." + name;
    }
}
