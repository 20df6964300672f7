/*
 * Declares the lookup from a vertex id to the text a graph shows for it.
 */
package com.callerio.jeb.rcpclient.extensions.graph.model;

/**
 * Gives the label that a graph shows for a vertex.
 */
public interface ILabelProvider {
    String getLabel(int vertexId);
}
