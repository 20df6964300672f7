// Stand-in for the analysis engine: the hex dump of a unit's bytes, 16 bytes a line, each line
// addressed by its offset ("00000010h").
package com.callerio.jeb.core.output.text.impl;

import com.callerio.jeb.core.units.IUnit;

public class HexDumpDocument extends AbstractTextDocument {
    public static final int BYTES_PER_LINE = 16;

    private final byte[] data;

    public HexDumpDocument(IUnit unit, byte[] data) {
        super(unit);
        this.data = data;
    }

    @Override
    protected int getLineCount() {
        return (data.length + BYTES_PER_LINE - 1) / BYTES_PER_LINE;
    }

    @Override
    protected String getLineText(int index) {
        int begin = index * BYTES_PER_LINE;
        int end = Math.min(data.length, begin + BYTES_PER_LINE);
        StringBuilder hex = new StringBuilder(String.format("%08X  ", begin));
        StringBuilder ascii = new StringBuilder();
        for(int i = begin; i < begin + BYTES_PER_LINE; i++) {
            if(i < end) {
                int b = data[i] & 0xFF;
                hex.append(String.format("%02X ", b));
                ascii.append(b >= 0x20 && b < 0x7F ? (char)b : '.');
            }
            else {
                hex.append("   ");
            }
        }
        return hex.append(' ').append(ascii).toString();
    }

    @Override
    protected String getLineAddress(int index) {
        return String.format("%08Xh", index * BYTES_PER_LINE);
    }

    /** The line holding the byte at an offset given as hex digits, with or without a final 'h'. */
    @Override
    protected int findLine(String address) {
        String s = address.endsWith("h") ? address.substring(0, address.length() - 1) : address;
        try {
            long offset = Long.parseLong(s, 16);
            return offset >= 0 && offset < data.length ? (int)(offset / BYTES_PER_LINE) : -1;
        }
        catch(NumberFormatException e) {
            return -1;
        }
    }
}
