/*
 * Draws a rectangle, yellow-filled with a black outline by default, and then its text, clipped to
 * the rectangle's device bounds. The text is painted by a TextShape2 that shares this shape's
 * transform and is placed at a small offset inside the box. The font size is kept in drawing
 * units, computed from the transform in effect at construction.
 */
package vectorGraphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
  * TextShape: a text object of a vector drawing.
**/

public final class TextShape extends RectangleShape
{
  // Output data --->
  String text;
  // <--- Output data


  public TextShape(double x, double y, double w, double h) {
    // Starts with empty text and a 16-point SansSerif font.
    this(x, y, w, h, "", new Font("SansSerif", Font.PLAIN, 16));
  }
  
  public TextShape(Box box) {
    this(box.x, box.y, box.width, box.height);
  }

	
  private TextShape(double x, double y, double w, double h, String text, Font font) {
    super(x, y, w, h);

    outlineColor = Color.black;
    fillColor = Color.yellow;  
    textColor = Color.black;

    this.text = text;
    this.font = font;
    // Turns the font's point size into drawing units by mapping (0, size) through the inverse
    // transform and taking its length. For example, a transform that scales by 2 with size 16
    // gives fontSize 8.
    Vec2 tr = transform.createInverse().deltaTransform(0, font.getSize());
    this.fontSize = Math.sqrt(tr.x * tr.x + tr.y * tr.y);
  }


  public final void setRect(double x, double y, double w, double h) {
    super.setRect(x, y, w, h);
  }
  

  // Override:
  public final void paint(Graphics g) {
    super.paint(g);

    // draw text --->
    if(textColor == null) g.setColor(Color.black);
    else g.setColor(textColor);

    Rectangle bounds = getBounds();
    // Saves the current clip so it can be restored after the text is clipped to the box.
    Rectangle oldClipRect = g.getClipRect();
    g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);

    // correct leaning characters if rotated
    Vec2 rotated = transform.deltaTransform(0.5 ,0.5);
    AffineMatrix m = new AffineMatrix(transform);
    if(rotated.x < 0 && rotated.y >= 0) {
      m.translate(0, 1); m.rotate(4.71238898038469);}
    if(rotated.y < 0 && rotated.x >= 0) {
      m.translate(1, 0); m.rotate(Math.PI * 0.5);}
    if(rotated.y < 0 && rotated.x < 0) {
      m.translate(1, 1); m.rotate(Math.PI);}
    // text offset inside the box
    Vec2 tr = m.createInverse().deltaTransform(4, 2);
    tr.x += originX;
    tr.y += originY;

    TextShape2 text2 = new TextShape2(tr.x, tr.y, text, font, fontSize);
    // Uses the color chosen above, which is black when textColor is null.
    text2.setTextColor(g.getColor());
    text2.transform = this.transform;
    text2.setXORMode(xorMode);
    text2.paint(g);

    // A null saved clip means painting was unclipped, so the clip is cleared instead of set to a
    // rectangle.
    if(oldClipRect == null) g.setClip(null);
    else g.setClip(oldClipRect.x, oldClipRect.y, oldClipRect.width, oldClipRect.height);
    // <--- draw text
  }


  /**
   * Reuses the rectangle descriptor, renaming its kind to MEMO, appending the font description and
   * storing the text as details.
   */
  public final ShapeDescriptor getDescriptor() {
    ShapeDescriptor r = super.getDescriptor();
    r.kind = "MEMO";
    r.properties = r.properties + getFontDescription();
    r.details = text; 
    return r;
  }
    
}
