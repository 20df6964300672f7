// Stand-in for the analysis engine: a method defined by (or called from) a code unit.
package com.callerio.jeb.core.units.code;

public interface ICodeMethod extends ICodeItem {
    ICodeType getReturnType();
}
