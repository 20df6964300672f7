/*
 * Moves each vertex of a graph to a new point inside a width by height area. The constructor
 * copies the starting points into the x and y arrays. layout() rewrites those arrays in place over
 * the given number of iterations. getPoints() reads them, so it returns the starting points until
 * layout() has run. Every iteration sums all the forces on every vertex first, and only then moves
 * the vertices, so the order in which vertices are visited does not change the result.
 */
package com.callerio.jeb.rcpclient.extensions.graph.model;

import com.callerio.jeb.rcpclient.extensions.graph.fast.P;
import com.callerio.jeb.util.graph.Digraph;

import java.util.HashMap;
import java.util.Map;

/**
 * Force-directed layout (Fruchterman and Reingold) of a graph in a width x height area, from given
 * starting points. Every two vertices push each other away, each edge pulls its ends together (in
 * whichever direction it goes), and how far a vertex may move at each iteration falls to nothing.
 * Vertices stay in the area.
 * A vertex pushes harder the higher its weight (0 to 1), so that heavy vertices, drawn larger, get
 * more room.
 */
public class ForceDirectedLayout {
    private final Digraph g;
    private final int iterations;
    private final double width;
    private final double height;
    /**
     * Current positions by vertex index. They are read and written only through the index, which
     * is why edges have to be mapped from vertex ids back to indexes in layout().
     */
    private final double[] x;
    private final double[] y;

    /**
     * @param initialPoints the starting point of each vertex, by vertex index
     */
    public ForceDirectedLayout(Digraph g, int iterations, double width, double height, P[] initialPoints) {
        this.g = g;
        this.iterations = iterations;
        this.width = width;
        this.height = height;
        int n = g.getVertexCount();
        x = new double[n];
        y = new double[n];
        // initialPoints needs at least one entry per vertex, or this throws. Extra entries are
        // ignored.
        for(int i = 0; i < n; i++) {
            x[i] = initialPoints[i].getX();
            y[i] = initialPoints[i].getY();
        }
    }

    public void layout() {
        int n = x.length;
        if(n == 0) {
            return;
        }
        // Edges name their ends by vertex id, so this map turns each id back into the array index
        // used by x, y and push.
        Map<Integer, Integer> indexes = new HashMap<>();
        double[] push = new double[n];
        for(int i = 0; i < n; i++) {
            Digraph.V v = g.getVertexByIndex(i);
            indexes.put(v.getId(), i);
            // A weight of 0 to 1 gives a push factor of 1 to 2; a weight of 0.5 gives 1.5, and a
            // null weight counts as 0.
            push[i] = 1 + (v.getWeight() == null ? 0 : v.getWeight());
        }
        // k is the target spacing, half the side of the square each vertex would get; for 800 x
        // 600 with 12 vertices, sqrt(40000) = 200 and k = 100.
        double k = 0.5 * Math.sqrt(width * height / n);
        // The largest step at the first iteration is a tenth of the longer side, so 80 for 800 x
        // 600.
        double t0 = Math.max(width, height) / 10;
        for(int it = 0; it < iterations; it++) {
            // Displacements start from zero at every iteration.
            double[] dx = new double[n];
            double[] dy = new double[n];
            for(int i = 0; i < n; i++) {
                for(int j = 0; j < n; j++) {
                    if(i != j) {
                        double ddx = x[i] - x[j];
                        double ddy = y[i] - y[j];
                        // The floor on the distance keeps two vertices at the same point from
                        // dividing by zero.
                        double d = Math.max(Math.hypot(ddx, ddy), 1e-9);
                        // The repulsion on i is push[j] * k * k / d and is scaled by the weight of
                        // j, the vertex doing the pushing; at d = k it is push[j] * k.
                        double f = push[j] * k * k / d;
                        dx[i] += ddx / d * f;
                        dy[i] += ddy / d * f;
                    }
                }
            }
            // The attraction factor d / k multiplies the raw offset rather than a unit vector, so
            // the pull is d * d / k; at d = 2k it is 4k. A self-loop has d = 0 and does nothing,
            // and a repeated edge pulls once per copy.
            for(Digraph.E e: g.getEdges()) {
                // An edge whose end is not a vertex of g finds no index, and unboxing that null
                // throws.
                int a = indexes.get(e.getSrc().getId());
                int b = indexes.get(e.getDst().getId());
                double ddx = x[a] - x[b];
                double ddy = y[a] - y[b];
                double d = Math.hypot(ddx, ddy);
                double f = d / k;
                dx[a] -= ddx * f;
                dy[a] -= ddy * f;
                dx[b] += ddx * f;
                dy[b] += ddy * f;
            }
            // The step limit falls linearly: with t0 = 80 and 100 iterations, it is 80 at it = 0,
            // 40 at it = 50 and 0.8 at the last iteration.
            double t = t0 * (1 - (double)it / iterations);
            for(int i = 0; i < n; i++) {
                double len = Math.hypot(dx[i], dy[i]);
                if(len > 0) {
                    // A vertex moves along its summed force by at most t, then each coordinate is
                    // clamped into 0..width and 0..height.
                    double step = Math.min(len, t);
                    x[i] = Math.min(width, Math.max(0, x[i] + dx[i] / len * step));
                    y[i] = Math.min(height, Math.max(0, y[i] + dy[i] / len * step));
                }
            }
        }
    }

    /** @return the point of each vertex, by vertex index */
    public P[] getPoints() {
        // Each point carries the vertex id together with its position.
        P[] r = new P[x.length];
        for(int i = 0; i < r.length; i++) {
            r[i] = new P(g.getVertexByIndex(i).getId(), x[i], y[i]);
        }
        return r;
    }
}
