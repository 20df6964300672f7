// Stand-in for the analysis engine: a class defined by (or referred to from) a code unit.
package com.callerio.jeb.core.units.code;

import java.util.List;

public interface ICodeClass extends ICodeItem {
    /** The superclass (none for java/lang/Object or an unknown class), then the interfaces. */
    List<? extends ICodeType> getSupertypes();

    List<? extends ICodeType> getImplementedInterfaces();

    List<? extends ICodeMethod> getMethods();

    List<? extends ICodeField> getFields();
}
