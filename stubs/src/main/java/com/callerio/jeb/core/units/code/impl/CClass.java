// Stand-in for the analysis engine: a class defined by the code unit.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.units.code.android.dex.IDexClass;

import java.util.ArrayList;
import java.util.List;

class CClass extends CodeItem implements IDexClass {
    final CType type;
    CType superType;
    final List<CType> interfaces = new ArrayList<>();
    final List<CMethod> methods = new ArrayList<>();
    final List<CField> fields = new ArrayList<>();

    CClass(long itemId, CType type) {
        super(itemId, type.getSignature());
        this.type = type;
        this.internal = true;
    }

    @Override
    public List<CType> getSupertypes() {
        List<CType> r = new ArrayList<>();
        if(superType != null) {
            r.add(superType);
        }
        r.addAll(interfaces);
        return r;
    }

    @Override
    public List<CType> getImplementedInterfaces() {
        return interfaces;
    }

    @Override
    public List<CMethod> getMethods() {
        return methods;
    }

    @Override
    public List<CField> getFields() {
        return fields;
    }

    @Override
    String getOriginalName() {
        return type.getName();
    }

    @Override
    String getJavaSignature() {
        return type.getJavaSignature();
    }
}
