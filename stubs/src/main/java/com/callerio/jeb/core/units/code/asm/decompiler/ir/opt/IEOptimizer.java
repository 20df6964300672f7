// Stand-in for the analysis engine: the kind of plugins that optimize the IR of the native
// decompiler.
package com.callerio.jeb.core.units.code.asm.decompiler.ir.opt;

import com.callerio.jeb.core.IPlugin;

public interface IEOptimizer extends IPlugin {
}
