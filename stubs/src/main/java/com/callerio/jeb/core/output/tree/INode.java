// Stand-in for the analysis engine: a node of a tree document.
package com.callerio.jeb.core.output.tree;

import java.util.List;

public interface INode {
    String getLabel();

    List<? extends INode> getChildren();
}
