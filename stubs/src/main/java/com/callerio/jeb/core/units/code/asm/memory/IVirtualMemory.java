// Stand-in for the analysis engine: the memory of a native unit: the bytes that its ELF file's
// sections load at their addresses.
package com.callerio.jeb.core.units.code.asm.memory;

public interface IVirtualMemory {
    /**
     * Reads the bytes loaded from the address on, up to the first address where nothing is loaded.
     *
     * @return the count of bytes read
     */
    int read(long address, int size, byte[] dst, int dstOffset);
}
