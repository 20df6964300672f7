// Stand-in for the analysis engine: the kind of plugins that optimize the AST of the DEX
// decompiler.
package com.callerio.jeb.core.units.code.java;

import com.callerio.jeb.core.IPlugin;

public interface IJOptimizer extends IPlugin {
}
