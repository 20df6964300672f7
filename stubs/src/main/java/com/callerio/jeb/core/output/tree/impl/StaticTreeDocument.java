// Stand-in for the analysis engine: a tree document over given roots.
package com.callerio.jeb.core.output.tree.impl;

import com.callerio.jeb.core.output.tree.INode;
import com.callerio.jeb.core.output.tree.ITreeDocument;

import java.util.List;

public class StaticTreeDocument implements ITreeDocument {
    private final List<? extends INode> roots;
    private final int initialExpansionLevel;

    public StaticTreeDocument(List<? extends INode> roots, int initialExpansionLevel) {
        this.roots = roots;
        this.initialExpansionLevel = initialExpansionLevel;
    }

    @Override
    public List<? extends INode> getRoots() {
        return roots;
    }

    @Override
    public int getInitialExpansionLevel() {
        return initialExpansionLevel;
    }

    @Override
    public void dispose() {
    }
}
