/*
 * Paints a splash image at the origin and, when a title is set, overlays three shadowed text lines
 * at fixed offsets; if there is no image, it paints only an error message.
 */
package ach;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

final class SplashCanvas extends Canvas {
    private Image image;
    private String title;
    private String subtitle;

    public SplashCanvas(Image image, String title, String subtitle) {
        this.image = image;
        this.title = title;
        this.subtitle = subtitle;
    }
    /**
     * The grey copy goes one pixel down-right first, so the white text drawn over it shows a
     * shadow.
     */
    private static void drawShadowedText(Graphics g, String text, int x, int y) {
        g.setColor(Color.gray);
        g.drawString(text, x + 1, y + 1);
        g.setColor(Color.white);
        g.drawString(text, x, y);
    }
    public final void paint(Graphics g) {
        // getWidth returns -1 while the image is still loading, so an unloaded image also gets the
        // error text.
        if (image == null || image.getWidth(this) <= 0) {
            g.drawString("Error: Image not found", 0, 15);
            return;
        }
        g.drawImage(image, 0, 0, this);
        if (title != null) {
            g.setFont(new Font("Helvetica", Font.ITALIC, 14));
            drawShadowedText(g, "Java Edition", 106, 64 - 5);
            g.setFont(new Font("Helvetica", Font.PLAIN, 18));
            drawShadowedText(g, title, 130, 84 - 1);
            g.setFont(new Font("Helvetica", Font.PLAIN, 12));
            drawShadowedText(g, subtitle, 120, 129 - 5);
        }
    }
}
