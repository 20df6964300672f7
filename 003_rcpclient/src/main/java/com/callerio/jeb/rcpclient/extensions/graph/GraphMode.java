/*
 * Holds a mode's id, which XYGraph compares to select the mode, its name, which the toolbar's mode
 * box shows, and an optional key that selects it from the keyboard.
 */
package com.callerio.jeb.rcpclient.extensions.graph;

/**
 * A display mode of a graph: which vertices it shows.
 */
public class GraphMode {
    private final int id;
    private final String name;
    private final Character key;

    /**
     * @param key the key that selects the mode, or null
     */
    public GraphMode(int id, String name, Character key) {
        this.id = id;
        this.name = name;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Character getKey() {
        return key;
    }
}
