package ach;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * A independent progress bar with no title or percentage text.
 *
 */
final class ProgressBar extends Canvas {
    // dimension of ProgressBar
    private int prefWidth = 200;
    private int prefHeight = 30;
    // values for bar range
    private int minValue = 0;
    private int maxValue = 100;
    // currently set value to show
    int value;
    // last drawn width, to clear only when the bar shrinks
    private int oldW;

    /**
     * Creates a new progress bar with a specific range.
     * @param min The lower end of range.
     * @param max The higher end of range.
     */
    public ProgressBar(int min, int max) {
        minValue = min;
        maxValue = max;
        value = min;
        oldW = 0;
    }
    /**
     * Resizes the ProgressBar to the specified width and height. Remembers the given values in order to make
     * subsequent calls of preferredSize() return these values.
     * @param w The width of the bar.
     * @param h The height of the bar.
     */
    public final void resize(int w, int h) {
        prefWidth = w;
        prefHeight = h;
        super.resize(w, h);
    }
    /**
     * Returns the current dimension of the bar.
     * @return The dimensions of the bar.
     */
    public final Dimension preferredSize() {
        return new Dimension(prefWidth, prefHeight);
    }
    /**
     * Synonym for preferredSize().
     * @return The dimensions of the bar.
     */
    public final Dimension getPreferredSize() {
        return preferredSize();
    }

    /**
     * Returns the minimum size of the bar (which is the same as the preferred size).
     * @return The dimensions of the bar.
     */
    public final Dimension minimumSize() {
        return new Dimension(prefWidth, prefHeight);
    }
    /**
     * Synonym for minimumSize().
     * @return The dimensions of the bar.
     */
    public final Dimension getMinimumSize() {
        return minimumSize();
    }

    /**
     * Draws the bar scaled according to the currently set value within the bar's set range. It
     * clears the canvas only when the bar shrinks, in order to minimize flickering.
     * @param g The graphics context of the canvas.
     */
    public final void paint(Graphics g)  {
        if (g == null) {
            return;
        }
        try {
            // calculate width in relation to min and max and current value
            int width = (int)((long)(bounds().width-10)*(value-minValue)/(maxValue-minValue));
            int growth = width - oldW;
            // On shrinking, the canvas is cleared, because the fill is only ever drawn over.
            if (width < oldW)  {
                Rectangle bounds = bounds();
                g.clearRect(0, 0, bounds.width, bounds.height);
            }
            // avoid bevel when value==minValue or value is out of range
            if (value > minValue && value <= maxValue)  {
                // draw bevel
                g.setColor(Color.lightGray);
                g.draw3DRect(4, 4, bounds().width-8, bounds().height-9, false);
                g.draw3DRect(3, 3, bounds().width-6, bounds().height-7, false);
                // draw with blue color
                g.setColor(Color.blue);
                g.fillRect(5, 5, width, bounds().height-10);
            }
            oldW = width;
            // if big changes occured, bring the parent window to the front
            if (((growth*100)/(maxValue-minValue) > 2) && Gauge.visible) {
                Window w = (Window)getParent();
                w.toFront();
            }
        } catch (Throwable t) {
            // ignore errors
        }
    }

    /**
     * Updates the bar to the currently set value.
     * @param g The graphics context of the canvas.
     */
    public final void update(Graphics g)  {
        try {
            paint(g);
        } catch (Throwable t) {
            // ignore errors
        }
    }
}
