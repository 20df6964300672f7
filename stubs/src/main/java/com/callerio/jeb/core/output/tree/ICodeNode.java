// Stand-in for the analysis engine: a node of a tree of code items, such as a type hierarchy.
package com.callerio.jeb.core.output.tree;

import com.callerio.jeb.core.units.code.ICodeItem;

import java.util.List;

public interface ICodeNode extends INode {
    ICodeItem getObject();

    ICodeNode getParent();

    @Override
    List<? extends ICodeNode> getChildren();

    boolean hasChildren();
}
