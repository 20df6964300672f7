// Stand-in for the engine's library: a directed graph with weighted, labeled vertices.
package com.callerio.jeb.util.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Vertices have ids chosen by the caller and an index (their order of creation). The edge
 * betweenness of an edge is the number of shortest paths going through it; a vertex's centrality
 * score is the sum of the betweenness of its edges.
 */
public class Digraph {
    private final Map<Integer, V> vertices = new LinkedHashMap<>();
    private final List<V> vertexList = new ArrayList<>();
    private final List<E> edges = new ArrayList<>();

    /** Add a vertex, or give back the one that has this id. */
    public V addVertex(int id, String label, Double weight) {
        V v = vertices.get(id);
        if(v == null) {
            v = new V(id, vertexList.size(), label, weight);
            vertices.put(id, v);
            vertexList.add(v);
        }
        return v;
    }

    public List<V> getVertices() {
        return Collections.unmodifiableList(vertexList);
    }

    public List<E> getEdges() {
        return Collections.unmodifiableList(edges);
    }

    public int getVertexCount() {
        return vertexList.size();
    }

    public int getEdgeCount() {
        return edges.size();
    }

    /** The vertex of that id, or null. */
    public V getVertex(int id) {
        return vertices.get(id);
    }

    public V getVertexByIndex(int index) {
        return vertexList.get(index);
    }

    public String getVertexLabel(int id) {
        V v = vertices.get(id);
        return v == null ? null : v.label;
    }

    public void setVertexLabel(int id, String label) {
        V v = vertices.get(id);
        if(v != null) {
            v.label = label;
        }
    }

    /** Compute the betweenness of every edge (Brandes' algorithm) and the vertices' centrality scores. */
    public void computeEdgeBetweenness() {
        int n = vertexList.size();
        Map<E, Double> eb = new HashMap<>();
        for(E e : edges) {
            eb.put(e, 0.0);
        }
        for(V s : vertexList) {
            // breadth-first search from s, counting shortest paths
            Deque<V> stack = new ArrayDeque<>();
            List<List<E>> pred = new ArrayList<>();
            long[] sigma = new long[n];
            int[] dist = new int[n];
            double[] delta = new double[n];
            for(int i = 0; i < n; i++) {
                pred.add(new ArrayList<>());
                dist[i] = -1;
            }
            sigma[s.index] = 1;
            dist[s.index] = 0;
            Deque<V> queue = new ArrayDeque<>();
            queue.add(s);
            while(!queue.isEmpty()) {
                V v = queue.poll();
                stack.push(v);
                for(E e : v.out) {
                    V w = e.dst;
                    if(dist[w.index] < 0) {
                        dist[w.index] = dist[v.index] + 1;
                        queue.add(w);
                    }
                    if(dist[w.index] == dist[v.index] + 1) {
                        sigma[w.index] += sigma[v.index];
                        pred.get(w.index).add(e);
                    }
                }
            }
            // accumulate dependencies, farthest vertices first
            while(!stack.isEmpty()) {
                V w = stack.pop();
                for(E e : pred.get(w.index)) {
                    V v = e.src;
                    double c = (double)sigma[v.index] / sigma[w.index] * (1.0 + delta[w.index]);
                    eb.put(e, eb.get(e) + c);
                    delta[v.index] += c;
                }
            }
        }
        for(V v : vertexList) {
            v.vcscore = 0.0;
        }
        for(E e : edges) {
            e.src.vcscore += eb.get(e);
            e.dst.vcscore += eb.get(e);
        }
    }

    /** Clear the vertices' centrality scores. */
    public void resetEdgeBetweennessScores() {
        for(V v : vertexList) {
            v.vcscore = null;
        }
    }

    /** Vertex indexes, highest centrality score first (a missing score counts as 0; ties keep index order). */
    public List<Integer> getVertexIndexesByDescendingCentrality() {
        List<Integer> r = new ArrayList<>();
        for(V v : vertexList) {
            r.add(v.index);
        }
        r.sort((a, b) -> Double.compare(score(vertexList.get(b)), score(vertexList.get(a))));
        return r;
    }

    private static double score(V v) {
        return v.vcscore == null ? 0.0 : v.vcscore;
    }

    public static class V {
        private final int id;
        private final int index;
        private String label;
        private Double weight;
        private Double vcscore;
        private final List<E> out = new ArrayList<>();

        V(int id, int index, String label, Double weight) {
            this.id = id;
            this.index = index;
            this.label = label;
            this.weight = weight;
        }

        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        /** The weight, or null if the vertex has none. */
        public Double getWeight() {
            return weight;
        }

        public void setWeight(Double weight) {
            this.weight = weight;
        }

        /** The centrality score, or null if it was not computed. */
        public Double getVertexCentralityScore() {
            return vcscore;
        }

        public void setVertexCentralityScore(Double score) {
            this.vcscore = score;
        }

        /** Divide the score by the highest score (a non-positive maximum gives 0). */
        public void normalizeVertexCentralityScore(double max) {
            if(vcscore != null) {
                vcscore = max > 0 ? vcscore / max : 0.0;
            }
        }

        @Override
        public String toString() {
            return label != null ? id + ":" + label : "" + id;
        }
    }

    public static class E {
        private final V src;
        private final V dst;

        E(V src, V dst) {
            this.src = src;
            this.dst = dst;
        }

        public V getSrc() {
            return src;
        }

        public V getDst() {
            return dst;
        }

        @Override
        public String toString() {
            return src.id + "->" + dst.id;
        }
    }
}
