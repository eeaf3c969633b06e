/*
 * Greys each pixel with red, green and blue weighted 2:3:1, then quarters its distance from 128,
 * so the result lies in 96..159. Alpha is kept.
 */
package ach;

import java.awt.image.RGBImageFilter;

final class GrayscaleFilter extends RGBImageFilter {
    public GrayscaleFilter() {
        canFilterIndexColorModel = true;
    }

    public final int filterRGB(int x, int y, int rgb)  {
        int r = (rgb >> 16) & 0xFF;
        // weighted grey value, then reduced contrast around the middle
        int grey = ((((rgb >> 8) & 0xFF) * 3) + r + r + (rgb & 0xFF))/6;
        grey = (grey - 128) / 4 + 128;
        return rgb & 0xFF000000 | (grey << 16) | (grey << 8) | grey;
    }
}
