// Stand-in for the analysis engine: the methods a method overrides, and those that override it.
package com.callerio.jeb.core.actions;

import java.util.ArrayList;
import java.util.List;

public class ActionOverridesData implements IActionData {
    private final List<String> parents = new ArrayList<>();
    private final List<String> children = new ArrayList<>();

    /** The addresses of the methods of the supertypes that the method overrides or implements. */
    public List<String> getParents() {
        return parents;
    }

    /** The addresses of the methods of the subtypes that override or implement the method. */
    public List<String> getChildren() {
        return children;
    }
}
