/*
 * Computes each channel's new value in integer arithmetic and looks the result up in the shared
 * registry, so the returned color is owned by the registry.
 */
package com.callerio.jeb.rcpclient.extensions;

import org.eclipse.swt.graphics.Color;

/**
 * Color transformations. The colors given back are shared ({@link SwtRegistry}): never dispose
 * of them.
 */
public class ColorUtil {
    /**
     * Mixes a color with black (shade), then grey (tone), then white (tint).
     * 
     * @param shade the share of black, in percent, or null for none
     * @param tone the share of grey, in percent, or null for none
     * @param tint the share of white, in percent, or null for none
     */
    public static Color transformC(Color c, Integer shade, Integer tone, Integer tint) {
        int[] rgb = {c.getRed(), c.getGreen(), c.getBlue()};
        int[] targets = {0x00, 0x80, 0xFF};
        Integer[] shares = {shade, tone, tint};
        for(int i = 0; i < 3; i++) {
            if(shares[i] != null) {
                for(int j = 0; j < 3; j++) {
                    // Each step moves a channel that share of the way toward the target,
                    // truncating. Red 200 with a shade of 50 becomes 200 + (0 - 200) * 50 / 100 =
                    // 100, and a later step starts from 100.
                    rgb[j] += (targets[i] - rgb[j]) * shares[i] / 100;
                }
            }
        }
        return SwtRegistry.getInstance().getColor(rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
    }
}
