// Stand-in for the analysis engine: an element of the Java syntax tree of decompiled code.
package com.callerio.jeb.core.units.code.java;

public interface IJavaElement {
}
