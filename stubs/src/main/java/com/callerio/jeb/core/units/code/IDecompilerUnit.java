// Stand-in for the analysis engine: a decompiler of a code unit, whose children are the source
// units it made.
package com.callerio.jeb.core.units.code;

import com.callerio.jeb.core.properties.IPropertyDefinitionManager;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.units.IUnit;

public interface IDecompilerUnit extends IUnit {
    ICodeUnit getCodeUnit();

    /**
     * Decompile the class at an address (a class, or one of its members) into a source unit, made
     * once; records a decompilation event.
     * 
     * @return false if the code unit defines no class there
     */
    boolean decompile(String address);

    /** The source unit of the class at an address (a class or a member) decompiled before, or null. */
    ISourceUnit getDecompiledUnit(String address);

    /** The manager of the decompiler's settings, those of its namespace among them. */
    IPropertyManager getPropertyManager();

    /** The namespace of the decompiler's settings. */
    IPropertyDefinitionManager getPropertyDefinitionManager();
}
