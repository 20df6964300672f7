/*
 * Records which icon path goes on which corner of an image, in a four-slot array indexed by
 * corner. UIAssetManager reads the slots to build an overlaid image, and appends the toString form
 * to the base path to get its cache key.
 */
package com.callerio.jeb.rcpclient;

import java.util.Arrays;

/**
 * Small icons drawn over the corners of an image (see {@link UIAssetManager#getImage(String, AssetManagerOverlay)}).
 */
public class AssetManagerOverlay {
    public static final int TOP_RIGHT = 1;
    public static final int BOTTOM_RIGHT = 3;

    /** icon paths, by corner */
    final String[] paths = new String[4];

    /**
     * @param corner TOP_RIGHT or BOTTOM_RIGHT
     * @param path path of the icon in the client's icon folder
     */
    public void set(int corner, String path) {
        // corner must be 0 to 3, or the array access throws; setting a corner again replaces its
        // path.
        paths[corner] = path;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(paths);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AssetManagerOverlay && Arrays.equals(paths, ((AssetManagerOverlay)obj).paths);
    }

    @Override
    public String toString() {
        // The text is part of UIAssetManager's cache key, so two overlays with the same paths
        // share one image.
        return Arrays.toString(paths);
    }
}
