// Stand-in for the analysis engine: the classes of shown elements, which the client maps to
// styles.
package com.callerio.jeb.core.output;

public enum ItemClassIdentifiers {
    DEFAULT,
    COMMENT,
    IDENTIFIER,
    KEYWORD,
    NUMBER,
    STRING,
    CLASS_NAME,
    METHOD_NAME,
    FIELD_NAME,
    INFO_USELESS,
    INFO_WARNING,
    INFO_ERROR,
    INFO_DANGEROUS,
    RESULT_SUCCESS
}
