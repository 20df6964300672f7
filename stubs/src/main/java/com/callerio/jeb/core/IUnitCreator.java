// Stand-in for the analysis engine: what a unit was made from, an artifact or a parent unit.
package com.callerio.jeb.core;

public interface IUnitCreator {
    String getName();
}
