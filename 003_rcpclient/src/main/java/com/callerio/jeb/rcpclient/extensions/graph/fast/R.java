package com.callerio.jeb.rcpclient.extensions.graph.fast;

/**
 * A rectangle in graph coordinates.
 */
public class R {
    private final double x;
    private final double y;
    private final double w;
    private final double h;

    public R(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public boolean contains(P p) {
        return p.x >= x && p.x <= x + w && p.y >= y && p.y <= y + h;
    }
}
