/*
 * Keeps an axis-aligned rectangle in drawing coordinates as an origin plus a size that setRect
 * keeps non-negative. getBounds maps it through the inherited transform to a device Rectangle, and
 * paint fills and outlines that Rectangle. moveBy shifts only the origin. getDescriptor writes the
 * drawing values, and TextShape builds on this class.
 */
package vectorGraphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
  * RectangleShape: a rectangle object of a vector drawing.
**/

public class RectangleShape extends VectorShape
{
  /**
   * The corner with the smallest x and y in drawing units; setRect normalizes it together with
   * width and height.
   */
  double originX, originY;
  double width, height;


  public RectangleShape(double x, double y, double w, double h) {
    setRect(x, y, w, h);
  }
  

  public RectangleShape(Box box) {
    setRect(box.x, box.y, box.width, box.height);
  }


  /**
   * Shifts the origin by the given deltas; the size is unchanged.
   */
  public final void moveBy(double dx, double dy) {
    originX += dx;
    originY += dy;
  }


  /**
   * Negative sizes are flipped so the origin is the minimum corner. For example, x=10 with w=-4
   * gives originX=6 and width=4.
   */
  public void setRect(double x, double y, double w, double h) {
    if (w < 0) {
      originX = x + w;
      width = -w;
    }
    else {
      originX = x;
      width = w;
    }

    if (h < 0) {
      originY = y + h;
      height = -h;
    }
    else {
      originY = y;
      height = h;
    }
  }


  public void paint(Graphics g) {
    Rectangle bounds = getBounds();

    // draw rectangle --->
    if (xorMode) g.setXORMode(Color.white);

    if(fillColor != null) {
      g.setColor(fillColor);
      g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    if(outlineColor != null) {
      g.setColor(outlineColor);
      // The outline is filled as a 10-point polygon: the outer ring, then an inner ring inset by
      // strokeWidth. fillPolygon uses the even-odd rule, so only the band between the rings is
      // painted. For bounds (0,0,10,10) and strokeWidth 2, the rings run through (0,0)-(10,10) and
      // (2,2)-(8,8).
      if(isLargeScale()) {
        int xx1 = bounds.x + bounds.width;
        int yy1 = bounds.y + bounds.height;
        int[] xp = {bounds.x, xx1, xx1, bounds.x, bounds.x,   
                    bounds.x + strokeWidth, bounds.x + strokeWidth,  
                    xx1 - strokeWidth, xx1 - strokeWidth,
                    bounds.x + strokeWidth};
        int[] yp = {bounds.y, bounds.y, yy1, yy1, bounds.y,  
                    bounds.y + strokeWidth, yy1 - strokeWidth, yy1 - strokeWidth,
                    bounds.y + strokeWidth,
                    bounds.y + strokeWidth};
        g.fillPolygon(xp, yp, 10);
      }
      else {
        // drawRect spans width+1 by height+1 pixels, one more than fillRect covers.
        g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
      }
    }

    g.setPaintMode();
    // <--- draw rectangle
  }

  /** This does not support rotation **/
  public final Rectangle getBounds() {
    // deltaTransform maps the size without translation. A mirroring transform can make a component
    // negative, and the next steps move pos to the minimum corner and negate that component.
    Vec2 pos = transform.transformPoint(originX, originY);
    Vec2 size = transform.deltaTransform(width, height);
    if(size.x < 0)
    { pos.x += size.x;
      size.x = -size.x; }
    if(size.y < 0)
    { pos.y += size.y;
      size.y = -size.y; }
    // Each value is rounded on its own, so the right edge may differ by one pixel from rounding
    // pos.x+size.x.
    Rectangle bounds = new Rectangle((int)Math.round(pos.x), (int)Math.round(pos.y),
                                     (int)Math.round(size.x), (int)Math.round(size.y));
    return bounds;
  }

  
  public ShapeDescriptor getDescriptor() {
    ShapeDescriptor r = new ShapeDescriptor("RECTANGLE", "", "");
    // getColorDescription is appended directly after the HEIGHT value, so any separator must come
    // from that method.
    r.properties = ("X=" + ShapeProps.formatDouble(originX) + " Y=" +
       ShapeProps.formatDouble(originY) + " " + "WIDTH" + "=" +
       ShapeProps.formatDouble(width) + " " + "HEIGHT" + "=" +
       ShapeProps.formatDouble(height) + getColorDescription());
    return r;
  }

}
