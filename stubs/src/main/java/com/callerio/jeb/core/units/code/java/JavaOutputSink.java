// Stand-in for the analysis engine: a part of a Java source unit's text, which knows the classes
// and members declared in it.
package com.callerio.jeb.core.units.code.java;

import com.callerio.jeb.core.output.text.IAnchor;
import com.callerio.jeb.core.output.text.ILine;
import com.callerio.jeb.core.output.text.ITextDocumentPart;

import java.util.List;

public class JavaOutputSink implements ITextDocumentPart {
    private final ITextDocumentPart part;
    private final List<String> decompilables;

    public JavaOutputSink(ITextDocumentPart part, List<String> decompilables) {
        this.part = part;
        this.decompilables = decompilables;
    }

    @Override
    public List<? extends ILine> getLines() {
        return part.getLines();
    }

    @Override
    public ILine getLine(int index) {
        return part.getLine(index);
    }

    @Override
    public List<? extends IAnchor> getAnchors() {
        return part.getAnchors();
    }

    /** The signatures of the classes and members declared in the text, in order. */
    public List<String> getDecompilables() {
        return decompilables;
    }
}
