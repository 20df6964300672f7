// Stand-in for the analysis engine: a node of a type hierarchy.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.output.tree.ICodeNode;
import com.callerio.jeb.core.units.code.ICodeItem;

import java.util.ArrayList;
import java.util.List;

class CodeNode implements ICodeNode {
    private final CType object;
    CodeNode parent;
    final List<CodeNode> children = new ArrayList<>();

    CodeNode(CType object) {
        this.object = object;
    }

    @Override
    public ICodeItem getObject() {
        return object;
    }

    @Override
    public ICodeNode getParent() {
        return parent;
    }

    @Override
    public List<CodeNode> getChildren() {
        return children;
    }

    @Override
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    public String getLabel() {
        return object.getName();
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
