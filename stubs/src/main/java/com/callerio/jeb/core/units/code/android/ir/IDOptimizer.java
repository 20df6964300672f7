// Stand-in for the analysis engine: the kind of plugins that optimize the IR of the DEX
// decompiler.
package com.callerio.jeb.core.units.code.android.ir;

import com.callerio.jeb.core.IPlugin;

public interface IDOptimizer extends IPlugin {
}
