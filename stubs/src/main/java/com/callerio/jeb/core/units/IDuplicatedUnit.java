// Stand-in for the analysis engine: a unit standing for another one with the same content.
package com.callerio.jeb.core.units;

public interface IDuplicatedUnit extends IUnit {
    IUnit getOriginal();
}
