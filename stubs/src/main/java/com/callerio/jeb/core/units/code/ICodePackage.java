// Stand-in for the analysis engine: a package of a code unit ("Lcom/foo/").
package com.callerio.jeb.core.units.code;

public interface ICodePackage extends ICodeItem {
}
