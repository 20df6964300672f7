// Stand-in for the analysis engine: the registers of a processor.
package com.callerio.jeb.core.units.code.asm.processor;

public interface IRegisterBank {
    /**
     * The registers, one a line after a title line.
     * 
     * @param verbosity 0 for their names alone; 1 or more adds each one's number and size
     */
    String format(int verbosity);
}
