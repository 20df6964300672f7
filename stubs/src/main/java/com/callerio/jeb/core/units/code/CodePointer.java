// Stand-in for the analysis engine: an address of code and the processor mode of the code there,
// written "0x1139", or "0x1139(32)" with a mode.
package com.callerio.jeb.core.units.code;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodePointer {
    private static final Pattern FORM = Pattern.compile("0x([0-9A-Fa-f]+)(?:\\((\\d+)\\))?");

    private final long address;
    private final int mode;

    /** @param mode 0 for the unit's own */
    public CodePointer(long address, int mode) {
        this.address = address;
        this.mode = mode;
    }

    /** @throws IllegalArgumentException if the text is not of that form */
    public static CodePointer createFrom(String s) {
        Matcher m = FORM.matcher(s.trim());
        if(!m.matches()) {
            throw new IllegalArgumentException("Not a code pointer: " + s);
        }
        return new CodePointer(Long.parseUnsignedLong(m.group(1), 16), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
    }

    public long getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return String.format("0x%X", address) + (mode == 0 ? "" : "(" + mode + ")");
    }
}
