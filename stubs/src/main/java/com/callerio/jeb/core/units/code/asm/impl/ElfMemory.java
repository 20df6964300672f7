// Stand-in for the analysis engine: the memory of an ELF file: each section that the program
// loads, at its address; those without bytes in the file (.bss) hold zeros.
package com.callerio.jeb.core.units.code.asm.impl;

import com.callerio.jeb.core.units.code.asm.memory.IVirtualMemory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

class ElfMemory implements IVirtualMemory {
    private static final int SHF_ALLOC = 2;
    private static final int SHT_NOBITS = 8;

    /** The bytes of each section, by address. */
    private final TreeMap<Long, byte[]> sections = new TreeMap<>();

    /** From the section headers of the file. */
    ElfMemory(byte[] elf, boolean is64, ByteOrder order) {
        ByteBuffer bb = ByteBuffer.wrap(elf).order(order);
        long shoff = is64 ? bb.getLong(0x28) : bb.getInt(0x20) & 0xFFFFFFFFL;
        int entsize = bb.getShort(is64 ? 0x3A : 0x2E) & 0xFFFF;
        int count = bb.getShort(is64 ? 0x3C : 0x30) & 0xFFFF;
        for(int i = 0; i < count; i++) {
            int h = (int)shoff + i * entsize;
            int type = bb.getInt(h + 4);
            long flags = is64 ? bb.getLong(h + 8) : bb.getInt(h + 8);
            long addr = is64 ? bb.getLong(h + 16) : bb.getInt(h + 12) & 0xFFFFFFFFL;
            int offset = (int)(is64 ? bb.getLong(h + 24) : bb.getInt(h + 16) & 0xFFFFFFFFL);
            int size = (int)(is64 ? bb.getLong(h + 32) : bb.getInt(h + 20) & 0xFFFFFFFFL);
            if((flags & SHF_ALLOC) != 0 && size > 0) {
                byte[] data = new byte[size];
                if(type != SHT_NOBITS) {
                    System.arraycopy(elf, offset, data, 0, size);
                }
                sections.put(addr, data);
            }
        }
    }

    @Override
    public int read(long address, int size, byte[] dst, int dstOffset) {
        int done = 0;
        while(done < size) {
            long a = address + done;
            Map.Entry<Long, byte[]> e = sections.floorEntry(a);
            if(e == null || a - e.getKey() >= e.getValue().length) {
                break;
            }
            int n = (int)Math.min(size - done, e.getKey() + e.getValue().length - a);
            System.arraycopy(e.getValue(), (int)(a - e.getKey()), dst, dstOffset + done, n);
            done += n;
        }
        return done;
    }
}
