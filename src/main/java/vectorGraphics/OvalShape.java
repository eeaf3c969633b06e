package vectorGraphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public final class OvalShape extends RectangleShape {

	public OvalShape(double x1, double y1, double x2, double y2) {
		// Only the first corner is used; the size starts at 0 and is set later.
		super(x1, y1, 0.0, 0.0);
	}

	// used to copy the shape
	public OvalShape(Box boundingBox) {
		super(boundingBox);
	}

	/**
	 * Paints the shape to a graphics target.
	 * @param g the Graphics to draw onto (device coordinates)
	 */
	public final void paint(Graphics g) {
		Rectangle r = getBounds();
		//if in XOR we set to white
		if (xorMode) {
			// In XOR mode, drawing the same oval twice restores the background.
			g.setXORMode(Color.white);
		}
		if (fillColor != null) {
			g.setColor(fillColor);
			g.fillOval(r.x, r.y, r.width, r.height);
		}
		if (outlineColor != null) {
			g.setColor(outlineColor);
			g.drawOval(r.x, r.y, r.width, r.height);
			// At large zoom, three offset ovals are added so the outline appears thicker.
			if (isLargeScale()) {
				g.drawOval(r.x, r.y + 1, r.width, r.height - 1);
				g.drawOval(r.x + 1, r.y, r.width - 1, r.height);
				g.drawOval(r.x + 1, r.y + 1, r.width - 1, r.height - 1);
			}
					
			}
			
		// Always returns to paint mode so that XOR does not affect what is drawn next.
		g.setPaintMode();
		return;
	}
	public final ShapeDescriptor getDescriptor() {
		ShapeDescriptor q;
		//start from the rectangle's descriptor
		q= super.getDescriptor();
		q.kind="ELLIPSE";
		return q;
	}
}
