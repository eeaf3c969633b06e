package vectorGraphics;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

/**
 * VectorShapes are graphic elements of an image. Each shape has a transform that
 * maps its local coordinates to device coordinates.
 * Shapes are collected into a ShapeList.
 */
public abstract class VectorShape extends ShapeProps {
	// the current transform
	AffineMatrix transform = new AffineMatrix();
	//whether the shape should display handles
	boolean tagged = false;

	public VectorShape() {
		super();
	}

	/**
	* Moves this shape by the given distances, given local coordinates.
	* @param dx x distance (local coordinates)
	* @param dy y distance (local coordinates)
	*/
	public abstract void moveBy(double dx, double dy);
	
	/**
	 * Sets the bounding box of the shape (local coordinates): its corner, width and height.
	 */
	public abstract void setRect(double x, double y, double w, double h);
	
	
	/**
	 * Given a rectangle's dimensions (device coordinates) set the bounds of the object.
	 */
	public void setBounds(int x, int y, int w, int h) {
		// Throws ArithmeticException first if the transform cannot be inverted.
		AffineMatrix t2 = transform.createInverse();

		//make sure that width and height are greater than zero
		if (w < 0) {
			// Negative sizes are normalised; e.g. x=50, w=-20 becomes x=30, w=20.
			x += w;
			w = -w;
		}
		if (h < 0) {
			y += h;
			h = -h;
		}
		
		Vec2 r=t2.transformPoint(x, y);
		Vec2 d=t2.deltaTransform(w, h);
		setRect(r.x, r.y, d.x, d.y);
	}
	/**
	* Returns a Rectangle (device coordinates) defining the bounds for a shape.
	*/
	public abstract Rectangle getBounds();
	
	/**
	 * Paints the shape to a graphics target.
	 * @param g the Graphics to draw onto (device coordinates)
	 */
	public abstract void paint(Graphics g);
	/**
	* Draws the handles (small squares) at the corners for indicating that the shape is tagged.
	*/
	public final void drawHandles(Graphics g) {
		Rectangle r = getBounds();
		//the boundaries of the rectangle
		int left = r.x;
		int top = r.y;
		int width = r.width;
		int height = r.height;
		//draw the shape bounds
		// turn on xor for xoring the border and handles
		g.setColor(Color.black);
		g.setXORMode(Color.white);
		g.drawRect(left, top, width, height);
		//the corners and edge midpoints
		int[] vx = {
			left, left + (width / 2), left + width, left + width, left + width, left + (width / 2), left, left
		};
		int[] vy = {
			top, top, top, top + (height / 2), top + height, top + height, top + height, top + (height / 2)
		};

		for (int i = 0; i < 8; i++) {
			// 5 by 5 squares centred on each point, because -2 plus 5 covers two pixels either
			// side.
			g.fillRect(vx[i] - 2, vy[i] - 2, 5, 5);
		}
		//turn off xor
		g.setPaintMode();
	}
	/**
	* Returns whether the transform maps a unit step beyond 512 device pixels horizontally
	* or 384 vertically.
	*/
	public final boolean isLargeScale() {
		// Thresholds: more than 512 device pixels horizontally or 384 vertically per unit.
		Vec2 p= transform.deltaTransform(1, 1);
		if (Math.abs(p.x) > 512 || Math.abs(p.y) > 384) {
			return true;
		}
		return false;
	}
	public boolean containsPoint(Point p) {
		Rectangle r=getBounds();
		// do a little optimization trick
		if (!r.contains(p)) {
			return false;
		}
		
		//create an image to paint onto
		Frame f = new Frame("");
		f.pack();
		//create an image with an exta margin around it
		Image img = f.createImage(p.x+10, p.y+10);
		if (img == null) {
			// Without an image to test, any point inside the bounds counts as a hit.
			return true;
		}
		Graphics g = img.getGraphics();
		//erase the buffer
		g.setColor(Color.black);
		g.fillRect(0, 0, p.x+10, p.y+10);
		
		// create an int array to recieve the pixel
		boolean on=false;
		// The colors are temporarily replaced with white and then restored, so the shape's
		// properties must not be read while this runs.
		synchronized(this)
		{
			Color oC = outlineColor;
			Color fC = fillColor;
			Color tC = textColor;
			boolean oXor = xorMode;
			if (oC != null)
				outlineColor = Color.white;
			if (fC != null)
				fillColor = Color.white;
			if (tC != null)
				textColor = Color.white;
			xorMode = false;
			//paint the shape in white
			paint(g);
			int[] pixData = new int[100];
			PixelGrabber grabber = new PixelGrabber(img, p.x, p.y, 1, 1, pixData, 0, 10);
			try { grabber.grabPixels(); } catch (InterruptedException e) { }
			// Any non-black pixel at the point means the painted shape covers it.
			on = (pixData[0] & 0xFFFFFF) != 0;
			xorMode = oXor;
			textColor = tC;
			outlineColor = oC;
			fillColor = fC;
		}
		g.dispose();
		f.dispose();
		return on;
	}
	
	/**
	* Returns a descriptor for the shape.
	*/
	public abstract ShapeDescriptor getDescriptor();
}
