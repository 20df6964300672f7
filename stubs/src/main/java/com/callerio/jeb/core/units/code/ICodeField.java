// Stand-in for the analysis engine: a field defined by (or used from) a code unit.
package com.callerio.jeb.core.units.code;

public interface ICodeField extends ICodeItem {
    ICodeType getFieldType();
}
