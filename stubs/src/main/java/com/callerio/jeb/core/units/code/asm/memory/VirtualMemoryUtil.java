// Stand-in for the analysis engine: reads a native unit's memory.
package com.callerio.jeb.core.units.code.asm.memory;

public class VirtualMemoryUtil {
    /**
     * @param bypassProtection read pages that the program may not read as well (every loaded
     *            section can be read in the stand-in)
     * @return the count of bytes read, fewer than asked where the memory has no more
     */
    public static int readBytesSafe(IVirtualMemory mem, long address, int size, byte[] dst, int dstOffset,
            boolean bypassProtection) {
        return mem.read(address, size, dst, dstOffset);
    }
}
