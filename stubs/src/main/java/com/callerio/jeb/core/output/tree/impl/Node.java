// Stand-in for the analysis engine: a tree node holding its label and children.
package com.callerio.jeb.core.output.tree.impl;

import com.callerio.jeb.core.output.tree.INode;

import java.util.ArrayList;
import java.util.List;

public class Node implements INode {
    private final String label;
    private final List<Node> children = new ArrayList<>();

    public Node(String label) {
        this.label = label;
    }

    public void addChild(Node child) {
        children.add(child);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public List<? extends INode> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return label;
    }
}
