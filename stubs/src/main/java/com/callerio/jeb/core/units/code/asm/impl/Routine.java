// Stand-in for the analysis engine: a routine of a native code unit, named after its symbol.
package com.callerio.jeb.core.units.code.asm.impl;

import com.callerio.jeb.core.units.code.ICodeType;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;
import com.callerio.jeb.core.units.code.asm.type.IPrototypeItem;

import java.util.ArrayList;
import java.util.List;

class Routine implements INativeMethodItem {
    private final long itemId;
    private String name;
    final long address;
    final List<Instruction> instructions = new ArrayList<>();
    private IPrototypeItem prototype;
    private List<String> parameterNames = List.of();

    Routine(long itemId, String name, long address) {
        this.itemId = itemId;
        this.name = name;
        this.address = address;
    }

    @Override
    public List<Instruction> getInstructions() {
        return instructions;
    }

    @Override
    public long getItemId() {
        return itemId;
    }

    @Override
    public String getAddress() {
        return String.format("%Xh", address);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName(boolean effective) {
        return name;
    }

    @Override
    public String getSignature() {
        return name;
    }

    @Override
    public String getSignature(boolean effective) {
        return name;
    }

    @Override
    public String getSignature(boolean effective, boolean internal) {
        return name;
    }

    @Override
    public int getGenericFlags() {
        return 0;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    /** None: the stand-in knows no types of native code. */
    @Override
    public ICodeType getReturnType() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public IPrototypeItem getPrototype() {
        return prototype;
    }

    @Override
    public void setPrototype(IPrototypeItem prototype) {
        this.prototype = prototype;
    }

    @Override
    public String getParameterName(int index) {
        return index < parameterNames.size() ? parameterNames.get(index) : null;
    }

    @Override
    public void setParameterNames(List<String> names) {
        parameterNames = List.copyOf(names);
    }
}
