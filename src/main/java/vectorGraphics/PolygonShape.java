/*
 * Stores a polygon's vertices in drawing coordinates and turns them into integer device points,
 * through the inherited transform, whenever the shape is painted or measured. toPolygon builds a
 * fresh java.awt.Polygon on each call, which is what paint and getBounds use. moveBy and setRect
 * rewrite the stored coordinates in place. getDescriptor writes out the untransformed coordinates.
 */
package vectorGraphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
  * PolygonShape: a triangle or polygon object of a vector drawing.
**/

public final class PolygonShape extends VectorShape
{
  /**
   * The constructor replaces this initial empty buffer with its argument; only the first count
   * entries of xs and ys are treated as vertices.
   */
  PathBuffer points = new PathBuffer();

  public PolygonShape(PathBuffer _points) {
    points = _points;
  }


  /**
   * Builds new arrays on every call, so callers such as paint may shift the returned points
   * without touching the stored coordinates.
   */
  private Polygon toPolygon() {
    int[] xp = new int[points.count];
    int[] yp = new int[points.count];
    transform.transformPointsToInt(points.xs, points.ys, xp, yp, points.count);
    Polygon poly = new Polygon(xp, yp, points.count);
    return poly;
  }

  /** Move points array. **/
  public final void moveBy(double dx, double dy) {
    // Moves the stored drawing coordinates, not device pixels, so the offset is scaled by the
    // transform when the shape is painted.
    for(int i = 0; i < points.count; i++) {
      points.xs[i] += dx;   
      points.ys[i] += dy;
    }
  }


  public final void addPoint(double x, double y) {
    points.add(x, y);
  }


  public final void setRect(double x, double y, double w, double h) {
    // Maps every stored point through the inverse of the current transform, overwriting xs and ys
    // in place.
    AffineMatrix inverse = transform.createInverse();
    inverse.transformPoints(points.xs, points.ys, points.xs, points.ys, points.count);
  }
  
	
  public final void paint(Graphics g) {
    Polygon polygon = toPolygon();
    // draw polygon --->
    if( xorMode ) g.setXORMode(Color.white);
    
    if(fillColor != null) {
      g.setColor(fillColor);
      g.fillPolygon(polygon);
    }
    if(outlineColor != null) {
      g.setColor(outlineColor);
      // drawPolyline leaves the figure open: the last point is joined to the first only if the
      // buffer repeats the first point at the end.
      g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
      // Thicken the outline by drawing it again at shifted positions.
      if(isLargeScale()) {
        // Starting at offset (0,0), the four moves give (1,0), (1,1), (-1,0) and (0,-1), so the
        // outline is drawn five times around its own position. Shifting the arrays is harmless
        // because toPolygon returned a copy.
        for(int k = 0; k < polygon.npoints; k++) polygon.xpoints[k]++;
        g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
        for(int k = 0; k < polygon.npoints; k++) polygon.ypoints[k]++;
        g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
        for(int k = 0; k < polygon.npoints; k++) {
          polygon.xpoints[k] -= 2;
          polygon.ypoints[k]--;
        } 
        g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);	
        for(int k = 0; k < polygon.npoints; k++) { 
          polygon.xpoints[k]++; 
          polygon.ypoints[k]--; 
        } 
        g.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
      }
    }

    // Restores normal painting after a possible XOR pass, so the next shape does not inherit XOR
    // mode.
    g.setPaintMode();
    // <--- draw polygon
  }


  /**
   * Takes the min and max of the device points. It expects at least one point, because index 0 is
   * read without a check.
   */
  public final Rectangle getBounds() {
    Rectangle bounds;
    Polygon p = toPolygon();
    int x1 = p.xpoints[0];
    int y1 = p.ypoints[0];
    int x2 = x1;
    int y2 = y1;
    for ( int i=1; i<p.npoints; i++ ) {
      if ( p.xpoints[i] < x1 ) x1 = p.xpoints[i];
      if ( p.ypoints[i] < y1 ) y1 = p.ypoints[i];
      if ( p.xpoints[i] > x2 ) x2 = p.xpoints[i];
      if ( p.ypoints[i] > y2 ) y2 = p.ypoints[i];
    }
    // The +1 counts both end pixels. For example, x from 3 to 7 gives a width of 5, and a single
    // point gives a 1x1 box.
    bounds = new Rectangle(x1, y1, (x2-x1)+1, (y2-y1)+1);
    return bounds;	
  }
   

  /**
   * Details list the raw, untransformed pairs as "x0 y0 x1 y1 ..." separated by single spaces,
   * with no trailing space; with no points the details are empty.
   */
  public final ShapeDescriptor getDescriptor() {
    ShapeDescriptor r = new ShapeDescriptor("POLYGON", getColorDescription(), "");
    int len = points.count;
    StringBuffer sb = new StringBuffer();
    for ( int i=0; i<len; i++ ) {
      sb.append(ShapeProps.formatDouble(points.xs[i]));
      sb.append(" ");
      sb.append(ShapeProps.formatDouble(points.ys[i]));
      if ( i<len-1 ) sb.append(" ");
    }
    r.details = sb.toString();
    return r;
  }
    
}
