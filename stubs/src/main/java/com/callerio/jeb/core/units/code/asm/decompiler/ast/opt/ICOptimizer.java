// Stand-in for the analysis engine: the kind of plugins that optimize the AST of the native
// decompiler.
package com.callerio.jeb.core.units.code.asm.decompiler.ast.opt;

import com.callerio.jeb.core.IPlugin;

public interface ICOptimizer extends IPlugin {
}
