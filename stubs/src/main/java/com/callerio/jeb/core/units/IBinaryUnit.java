// Stand-in for the analysis engine: a unit over an input's bytes.
package com.callerio.jeb.core.units;

import com.callerio.jeb.core.input.IInput;

public interface IBinaryUnit extends IUnit {
    IInput getInput();

    /** The MIME type found from the content ("application/octet-stream" when unknown). */
    String getMimeType();
}
