/*
 * Parses a block from its raw bytes in the constructor, which checks the header and fills the
 * public fields. Any failed check throws IllegalArgumentException. A built object therefore always
 * has a type found in TYPES, times within one day's milliseconds, and names of printable ASCII.
 * The raw array is kept as given, and two lookup tables turn the numeric type and language into
 * text.
 */
package com.callerio.jeb.rcpclient.dialogs.other;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An S7 block as the Step7 editor keeps it in memory. Its data, little-endian, starts with a
 * header of 0x4E bytes:
 * <ul>
 * <li>0: language (1 to 10); 2: block type (0x08 OB, 0x0A DB, 0x0B SDB, 0x0C FC, 0x0D SFC, 0x0E FB,
 * 0x0F SFB); 4: block number (16 bits)</li>
 * <li>8: size of the block; 12, 16, 20: sizes of its three sections, which follow the header</li>
 * <li>24 and 30: times of the last modification of the block and of its interface, each as the
 * milliseconds since midnight (32 bits) and the days since 1984-01-01 (16 bits)</li>
 * <li>36, 44, 52: its name, family and author, 8 ASCII characters each, padded with zeros</li>
 * </ul>
 */
public class S7InternalBlock {
    /**
     * Indexed by block type minus 8, so 0x0C gives index 4, "FC". The null at index 1 marks 0x09,
     * the one value in range that has no type.
     */
    private static final String[] TYPES = {"OB", null, "DB", "SDB", "FC", "SFC", "FB", "SFB"};
    private static final String[] LANGUAGES = {"STL", "LAD", "FBD", "SCL", "DB", "GRAPH", "SDB", "CPU-DB"};
    private static final long EPOCH_1984 = 441763200000L;

    public byte[] data;
    public int language;
    public int blockType;
    public int blockNumber;
    /** Milliseconds since the epoch. */
    public long tsMod;
    public long tsInterfaceMod;
    public String blockName;
    public String familyName;
    public String authorName;

    /**
     * @throws IllegalArgumentException if the data is no block
     */
    public S7InternalBlock(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The size at offset 8 must equal the array's length; a 200-byte array needs 200 there.
        // The minimum length keeps every header read in bounds.
        if(data.length < 0x4E || b.getInt(8) != data.length) {
            throw new IllegalArgumentException("Bad block size");
        }
        this.data = data;
        language = b.get(0) & 0xFF;
        blockType = b.get(2) & 0xFF;
        if(blockType < 8 || blockType > 0xF || TYPES[blockType - 8] == null) {
            throw new IllegalArgumentException("Unknown block type: " + blockType);
        }
        blockNumber = b.getShort(4) & 0xFFFF;
        tsMod = readTimestamp(b, 24);
        tsInterfaceMod = readTimestamp(b, 30);
        blockName = readName(b, 36);
        familyName = readName(b, 44);
        authorName = readName(b, 52);
    }

    private static long readTimestamp(ByteBuffer b, int offset) {
        long ms = b.getInt(offset) & 0xFFFFFFFFL;
        // Must be under 86400000, one day in milliseconds, so only the day count adds whole days.
        if(ms >= 86400000L) {
            throw new IllegalArgumentException("Bad time");
        }
        // Both parts are read unsigned and multiplied in long arithmetic. Day 2 at 3600000 ms
        // gives EPOCH_1984 + 172800000 + 3600000.
        return EPOCH_1984 + (b.getShort(offset + 4) & 0xFFFF) * 86400000L + ms;
    }

    private static String readName(ByteBuffer b, int offset) {
        StringBuilder sb = new StringBuilder();
        // Stops at the first zero byte or after 8 characters, so a full-length name has no
        // terminator. A byte above 0x7F turns into a char above 0x7E through sign extension and is
        // rejected.
        for(int i = offset; i < offset + 8 && b.get(i) != 0; i++) {
            char c = (char)b.get(i);
            if(c < 0x20 || c > 0x7E) {
                throw new IllegalArgumentException("Bad name");
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * @return the block's type and number, such as "FC12"
     */
    public String getName() {
        return TYPES[blockType - 8] + blockNumber;
    }

    /**
     * @return the language the block was written in, such as "STL"
     */
    public String getSourceLanguage() {
        return language <= LANGUAGES.length ? LANGUAGES[language - 1] : "#" + language;
    }
}
