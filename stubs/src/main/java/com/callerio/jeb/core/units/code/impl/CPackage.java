// Stand-in for the analysis engine: a package of the code unit ("Lcom/foo/").
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.units.code.ICodePackage;

class CPackage extends CodeItem implements ICodePackage {
    CPackage(long itemId, String signature) {
        super(itemId, signature);
        this.internal = true;
    }

    @Override
    String getJavaSignature() {
        String s = getSignature();
        return s.substring(1, s.length() - 1).replace('/', '.');
    }
}
