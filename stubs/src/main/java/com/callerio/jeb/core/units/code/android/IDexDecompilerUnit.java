// Stand-in for the analysis engine: the decompiler of the code unit.
package com.callerio.jeb.core.units.code.android;

import com.callerio.jeb.core.units.code.DecompilationContext;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.code.ISourceUnit;

import java.util.List;

/**
 * Its listeners get a {@code J.UnitChange} event when its decompilation events change.
 */
public interface IDexDecompilerUnit extends IDecompilerUnit {
    /**
     * Decompile classes (by signature) within the context's time limits, reporting progress to
     * its callback.
     * 
     * @return true if all were decompiled
     */
    boolean decompileClasses(List<String> classSignatures, DecompilationContext context);

    /**
     * Decompile one method of the unit into a source unit of its own, made once (a child of the
     * decompiler, beside the classes' source units).
     * 
     * @return null if the unit defines no such method
     */
    ISourceUnit decompileMethod(String methodSignature);

    /** The source of a class decompiled before, or null. */
    String getDecompiledClassText(String classSignature);

    /** Drop all decompiled source units. */
    void resetAllElements();

    /** The events of the decompilations, oldest first; repeated events once unless asked. */
    List<DexDecompilerEvent<?>> getGlobalDecompilationEvents(boolean includeDuplicates);

    void resetGlobalDecompilationEvents();
}
