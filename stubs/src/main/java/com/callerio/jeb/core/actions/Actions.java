// Stand-in for the analysis engine: the ids of the actions a unit can prepare.
package com.callerio.jeb.core.actions;

public class Actions {
    /** The references to an item: {@link ActionXrefsData}. */
    public static final int QUERY_XREFS = 4;

    /** The type hierarchy of a class: {@link ActionTypeHierarchyData}. */
    public static final int QUERY_TYPE_HIER = 12;

    /** The methods a method overrides and those overriding it: {@link ActionOverridesData}. */
    public static final int QUERY_OVERRIDES = 13;
}
