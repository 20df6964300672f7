// Stand-in for the analysis engine: a tree document.
package com.callerio.jeb.core.output.tree;

import com.callerio.jeb.core.output.IGenericDocument;

import java.util.List;

public interface ITreeDocument extends IGenericDocument {
    List<? extends INode> getRoots();

    /** How many levels to show expanded at first. */
    int getInitialExpansionLevel();
}
