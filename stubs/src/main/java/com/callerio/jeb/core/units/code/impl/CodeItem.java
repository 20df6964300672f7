// Stand-in for the analysis engine: what the code unit's items share.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.units.code.ICodeItem;

abstract class CodeItem implements ICodeItem {
    private final long itemId;
    private final String signature;
    int flags;
    boolean internal;
    /** The name given by the user, null if none was. */
    private String newName;

    CodeItem(long itemId, String signature) {
        this.itemId = itemId;
        this.signature = signature;
    }

    /** The Java form of the signature. */
    abstract String getJavaSignature();

    @Override
    public long getItemId() {
        return itemId;
    }

    @Override
    public String getAddress() {
        return signature;
    }

    /** The original name: the last part of the Java form of the signature. */
    String getOriginalName() {
        String s = getJavaSignature();
        return s.substring(s.lastIndexOf('.') + 1);
    }

    /** The name given by the user, else the original one. */
    @Override
    public String getName() {
        return getName(true);
    }

    @Override
    public String getName(boolean effective) {
        return effective && newName != null ? newName : getOriginalName();
    }

    /** Renames the item; its signature, which is its address, stays. */
    public void setName(String name) {
        newName = name;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String getSignature(boolean effective) {
        return signature;
    }

    @Override
    public String getSignature(boolean effective, boolean internal) {
        return internal ? signature : getJavaSignature();
    }

    @Override
    public int getGenericFlags() {
        return flags;
    }

    @Override
    public boolean isInternal() {
        return internal;
    }

    @Override
    public String toString() {
        return signature;
    }

    /** A type descriptor ("I", "[Ljava/lang/String;") in its Java form ("int", "java.lang.String[]"). */
    static String toJava(String desc) {
        switch(desc.charAt(0)) {
        case '[':
            return toJava(desc.substring(1)) + "[]";
        case 'L':
            return desc.substring(1, desc.length() - 1).replace('/', '.');
        case 'Z':
            return "boolean";
        case 'B':
            return "byte";
        case 'C':
            return "char";
        case 'S':
            return "short";
        case 'I':
            return "int";
        case 'J':
            return "long";
        case 'F':
            return "float";
        case 'D':
            return "double";
        case 'V':
            return "void";
        default:
            return desc;
        }
    }
}
