// Stand-in for the analysis engine: a method of the Java syntax tree of decompiled code.
package com.callerio.jeb.core.units.code.java;

public interface IJavaMethod extends IJavaElement {
}
