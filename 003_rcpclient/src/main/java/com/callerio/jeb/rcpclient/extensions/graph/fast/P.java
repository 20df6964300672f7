/*
 * Holds a vertex id and its graph coordinates; x and y are package-visible so that XYGraph can
 * move the point while it is dragged.
 */
package com.callerio.jeb.rcpclient.extensions.graph.fast;

/**
 * A point of an {@link XYGraph}: a vertex, by its id, at graph coordinates.
 */
public class P {
    private final int id;
    double x;
    double y;

    public P(int id, double x, double y) {
        this.id = id;
        this.x = x;
        this.y = y;
    }

    public int getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
