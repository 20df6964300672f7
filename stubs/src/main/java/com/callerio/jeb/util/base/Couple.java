// Stand-in for the engine's library: a pair of values.
package com.callerio.jeb.util.base;

import java.util.Objects;

public class Couple<A, B> {
    private A first;
    private B second;

    public Couple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof Couple)) {
            return false;
        }
        Couple<?, ?> other = (Couple<?, ?>)obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
