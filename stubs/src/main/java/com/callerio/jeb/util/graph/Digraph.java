// Stand-in for the engine's library: a directed graph of numbered vertices, with the shortest-path
// betweenness of its vertices (computed by JGraphT).
package com.callerio.jeb.util.graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgrapht.Graph;
import org.jgrapht.alg.scoring.BetweennessCentrality;
import org.jgrapht.graph.DirectedWeightedPseudograph;

/**
 * Vertices are kept in the order they were added (their index) and found by their id. An edge
 * goes from a source to a destination and has a weight, its length for the shortest paths.
 */
public class Digraph {
    private final List<V> vertices = new ArrayList<>();
    private final Map<Integer, V> byId = new HashMap<>();
    private final List<E> edges = new ArrayList<>();

    public static class V {
        private final int id;
        private String label;
        private Double weight;
        private Double vertexCentralityScore;

        V(int id, String label, Double weight) {
            this.id = id;
            this.label = label;
            this.weight = weight;
        }

        public int getId() {
            return id;
        }

        /** @return the label, or null */
        public String getLabel() {
            return label;
        }

        /** @return the weight, or null if the vertex has none */
        public Double getWeight() {
            return weight;
        }

        public void setWeight(Double weight) {
            this.weight = weight;
        }

        /** @return the score set by {@link Digraph#computeEdgeBetweenness()}, or null */
        public Double getVertexCentralityScore() {
            return vertexCentralityScore;
        }

        public void setVertexCentralityScore(Double score) {
            vertexCentralityScore = score;
        }

        /** Divides the score by the highest one (a highest score of 0 leaves every score at 0). */
        public void normalizeVertexCentralityScore(double max) {
            if(vertexCentralityScore != null) {
                vertexCentralityScore = max > 0 ? vertexCentralityScore / max : 0.0;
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
        private final double weight;

        E(V src, V dst, double weight) {
            this.src = src;
            this.dst = dst;
            this.weight = weight;
        }

        public V getSrc() {
            return src;
        }

        public V getDst() {
            return dst;
        }
    }

    /**
     * @param label the label, or null
     * @param weight the weight, or null
     */
    public V addVertex(int id, String label, Double weight) {
        if(byId.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate vertex id: " + id);
        }
        V v = new V(id, label, weight);
        vertices.add(v);
        byId.put(id, v);
        return v;
    }

    /** @param weight the length of the edge on a path */
    public E addEdge(int srcId, int dstId, double weight) {
        E e = new E(getVertex(srcId), getVertex(dstId), weight);
        if(e.src == null || e.dst == null) {
            throw new IllegalArgumentException("No such vertex: " + srcId + " or " + dstId);
        }
        edges.add(e);
        return e;
    }

    public List<V> getVertices() {
        return vertices;
    }

    public List<E> getEdges() {
        return edges;
    }

    /** @return the vertex of that id, or null */
    public V getVertex(int id) {
        return byId.get(id);
    }

    public V getVertexByIndex(int index) {
        return vertices.get(index);
    }

    public int getVertexCount() {
        return vertices.size();
    }

    public int getEdgeCount() {
        return edges.size();
    }

    public String getVertexLabel(int id) {
        return getVertex(id).label;
    }

    public void setVertexLabel(int id, String label) {
        getVertex(id).label = label;
    }

    /**
     * Sets each vertex's centrality score to its shortest-path betweenness: over every ordered pair
     * of other vertices (s, t), the share of the shortest s-to-t paths that go through it.
     */
    public void computeEdgeBetweenness() {
        Graph<V, E> g = new DirectedWeightedPseudograph<>(E.class);
        vertices.forEach(g::addVertex);
        for(E e: edges) {
            g.addEdge(e.src, e.dst, e);
            g.setEdgeWeight(e, e.weight);
        }
        new BetweennessCentrality<>(g).getScores().forEach(V::setVertexCentralityScore);
    }

    /** Clears the scores set by {@link #computeEdgeBetweenness()}. */
    public void resetEdgeBetweennessScores() {
        vertices.forEach(v -> v.vertexCentralityScore = null);
    }

    /** @return the vertex indexes, highest centrality score first (no score counts as lowest) */
    public List<Integer> getVertexIndexesByDescendingCentrality() {
        List<Integer> r = new ArrayList<>();
        for(int i = 0; i < vertices.size(); i++) {
            r.add(i);
        }
        r.sort(Comparator.comparingDouble((Integer i) -> {
            Double score = vertices.get(i).vertexCentralityScore;
            return score == null ? Double.NEGATIVE_INFINITY : score;
        }).reversed());
        return r;
    }
}
