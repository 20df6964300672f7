// Stand-in for the analysis engine: the code unit, here made from Java bytecode (.class, .jar).
package com.callerio.jeb.core.units.code.android;

import com.callerio.jeb.core.output.tree.ICodeNode;
import com.callerio.jeb.core.units.IAddressableUnit;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.android.dex.IDexClass;

import java.util.List;

public interface IDexUnit extends ICodeUnit, IInteractiveUnit, IAddressableUnit {
    @Override
    List<? extends IDexClass> getClasses();

    /**
     * The type hierarchy of the class at an address (a class, or one of its members).
     * 
     * @param maxNodes at most this many subtype nodes
     * @param includeSupertypes give the node parents up to the root type; else the node is the root
     * @return the class's node, whose children are its subtypes; null if no class is there
     */
    ICodeNode getTypeHierarchy(String address, int maxNodes, boolean includeSupertypes);
}
