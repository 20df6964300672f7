// Stand-in for the analysis engine: the source code a decompiler made for a class.
package com.callerio.jeb.core.units.code;

import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.units.IInteractiveUnit;

public interface ISourceUnit extends IInteractiveUnit {
    IDecompilerUnit getDecompiler();

    /** A new document of the source, owned by the caller. */
    ITextDocument getSourceDocument();
}
