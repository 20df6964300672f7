// Stand-in for the analysis engine: the type hierarchy found for a class.
package com.callerio.jeb.core.actions;

import com.callerio.jeb.core.output.tree.ICodeNode;

public class ActionTypeHierarchyData implements IActionData {
    private ICodeNode baseNode;

    /** The class's node; its parents lead to the root type, its children are its subtypes. */
    public ICodeNode getBaseNode() {
        return baseNode;
    }

    public void setBaseNode(ICodeNode baseNode) {
        this.baseNode = baseNode;
    }
}
