// Stand-in for the analysis engine: a unit of code: its packages, types, classes, methods, fields
// and strings, by internal signature.
package com.callerio.jeb.core.units.code;

import com.callerio.jeb.core.units.IInteractiveUnit;

import java.util.List;

public interface ICodeUnit extends IInteractiveUnit {
    /** The classes, those the unit defines first. */
    List<? extends ICodeClass> getClasses();

    List<? extends ICodeString> getStrings();

    /** By internal signature; null if unknown. */
    ICodeClass getClass(String signature);

    ICodeMethod getMethod(String signature);

    /** The item at an address, null if none is there. */
    ICodeItem getCodeItemByAddress(String address);
}
