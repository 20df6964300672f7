// Stand-in for the analysis engine: something that happened while decompiling an item.
package com.callerio.jeb.core.units.code.android;

import java.util.Objects;

/**
 * @param <T> the item concerned
 */
public class DexDecompilerEvent<T> {
    public enum Type {
        INFO,
        ERROR
    }

    private final String address;
    private final Type type;
    private final String message;

    public DexDecompilerEvent(String address, Type type, String message) {
        this.address = address;
        this.type = type;
        this.message = message;
    }

    public String getAddress() {
        return address;
    }

    public Type getType() {
        return type;
    }

    /**
     * @param withAddress start with the address
     * @param withType start with the type
     */
    public String format(boolean withAddress, boolean withType) {
        StringBuilder sb = new StringBuilder();
        if(withType) {
            sb.append(type).append(": ");
        }
        if(withAddress) {
            sb.append(address).append(": ");
        }
        return sb.append(message).toString();
    }

    /** Events with the same address, type and message are the same. */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof DexDecompilerEvent)) {
            return false;
        }
        DexDecompilerEvent<?> o = (DexDecompilerEvent<?>)obj;
        return Objects.equals(address, o.address) && type == o.type && Objects.equals(message, o.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, type, message);
    }

    @Override
    public String toString() {
        return format(true, true);
    }
}
