// Stand-in for the analysis engine: a native type known by its name and size.
package com.callerio.jeb.core.units.code.asm.type;

class NativeType implements INativeType {
    private final String name;
    private final int size;

    NativeType(String name, int size) {
        this.name = name;
        this.size = size;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        return name;
    }
}
