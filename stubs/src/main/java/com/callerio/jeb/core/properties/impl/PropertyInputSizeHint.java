// Stand-in for the analysis engine: how large the input box of a property is.
package com.callerio.jeb.core.properties.impl;

public enum PropertyInputSizeHint {
    NORMAL,
    TINY,
    SMALL,
    LARGE,
    EXTRA
}
