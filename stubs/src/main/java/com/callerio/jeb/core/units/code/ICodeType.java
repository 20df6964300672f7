// Stand-in for the analysis engine: a type used by a code unit ("Lcom/foo/Bar;", "I", "[I").
package com.callerio.jeb.core.units.code;

public interface ICodeType extends ICodeItem {
    /** The unit's class of that type, or null for a type the unit does not define. */
    ICodeClass getImplementingClass();
}
