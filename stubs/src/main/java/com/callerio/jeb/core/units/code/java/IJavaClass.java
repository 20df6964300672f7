// Stand-in for the analysis engine: a class of the Java syntax tree of decompiled code.
package com.callerio.jeb.core.units.code.java;

public interface IJavaClass extends IJavaElement {
}
