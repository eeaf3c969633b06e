package vectorGraphics;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A Vector of VectorShape elements plus the list-wide transforms; elements are cast to
 * VectorShape, so adding any other type fails later with ClassCastException.
 */
public class ShapeList extends Vector {

	//The current orientation. Rotations are limited to multiples of 90 degrees.
	private AffineMatrix orientation = new AffineMatrix();

	// The current transformation
	AffineMatrix affine = new AffineMatrix();
	// The element count when last saved
	private int savedCount = elementCount;

	public ShapeList() {
	}

	// constructor to replicate the shape list
	public ShapeList(ShapeList source) {
		// copy the current transformations
		affine = new AffineMatrix(source.affine);
		// Both matrices are copied, but the shapes themselves are shared with the source list, not
		// duplicated.
		orientation = new AffineMatrix(source.orientation);
		// add the shapes
		Enumeration e = source.elements();
		while (e.hasMoreElements()) {
			addElement(e.nextElement());
		}

	}

	//return a copy of the current orientation transform of the drawing
	public AffineMatrix getOrientationTransform() {
		return new AffineMatrix(orientation);
	}

	//set the orientation transform of the drawing
	public void setOrientationTransform(AffineMatrix mx) {
		// The given matrix is stored as is, so later changes to it by the caller also change this
		// list's orientation.
		orientation = mx;
	}

		//return a copy of the current aspect transformation of the drawing
	public AffineMatrix getAffineTransform() {
		return new AffineMatrix(affine);
	}

	//set the given transform on the list and on every shape
	public void setAffineTransformAll(AffineMatrix mx) {
		//set the list's transform
		affine = mx;
		//also, set the shapes
		Enumeration e = elements();
		// Every shape gets the same matrix instance, so a later in-place change to it moves all
		// shapes together.
		while (e.hasMoreElements()) {
			((VectorShape) e.nextElement()).transform = mx;
		}
	}

	//apply the given bounds

	public void applyBounds(Rectangle r) {
		//get the orientation
		AffineMatrix d = getOrientationTransform();
		//copy the orientation values
		double[] dd = new double[6];
		// Array order is m00, m10, m01, m11, m02, m12, so indexes 4 and 5 are the translation.
		d.toArray(dd);
		//modify the translation by the given rect
		dd[4] = (dd[4] * r.width) + r.x;
		dd[5] = (dd[5] * r.height) + r.y;
		//create the new matrix
		AffineMatrix dd2 = new AffineMatrix(dd);
		//apply the scale - use the kludge that the rotations are either identity or 90 degree
		if (dd[0] == 0) {
			dd2.scale(r.height, r.width);
		} else {
			dd2.scale(r.width, r.height);
		}
		setAffineTransformAll(dd2);

	}

	//apply the rotation moving in quadrants.
	public void applyQuadrantRotation(int amount) {
		// Any amount other than 1, 2 or 3 leaves the orientation unchanged; each call adds to the
		// existing orientation.
		switch (amount) {

			case 1 	:
				//1 quadrant

				orientation.translate(1, 0);
				orientation.rotate(Math.PI / 2);
				break;

			case 2 	:
				//2 quadrants
				orientation.translate(1, 1);
				orientation.rotate(Math.PI);
				break;

			case 3 	:
				//3 quadrants
				orientation.translate(0, 1);
				orientation.rotate(Math.PI * 1.5);
				break;
		}
	}

	public Rectangle getBounds() {
		// Assumes no rotation: the translation gives the corner and the diagonal scale gives the
		// size, truncated to int.
		return new Rectangle((int) affine.m02, (int) affine.m12, (int) affine.m00, (int) affine.m11);
	}

	// draw the shape using the given Graphics
	private void drawShapes(Graphics g, boolean includeHandles, boolean forceXOR) {
		// Each shape's XOR flag is forced for the paint and then restored, so the stored state is
		// unchanged afterward.
		for (Enumeration e = elements(); e.hasMoreElements();) {
			VectorShape s = ((VectorShape) e.nextElement());
			boolean beenXOR = s.getXORMode();
			if (!includeHandles) {
				s.setXORMode(false);
			} else
				if (forceXOR) {
					s.setXORMode(true);
				}
			s.paint(g);
			if (s.tagged) {
				s.drawHandles(g);
			}
			s.setXORMode(beenXOR);
		}
	}

	public void drawAll(Graphics g, boolean markTagged) {
		drawShapes(g, markTagged, false);
	}

	public void drawAllXORmode(Graphics g) {
		drawShapes(g, true, true);
	}

	//return the (first painted) shape containing the given point, given device coordinates
	public VectorShape findContainingShape(Point p) {

		VectorShape s;
		// the last element puts the topmost
		for (int i = elementCount - 1; i >= 0; i--) {
			s = (VectorShape) elementAt(i);
			if (s.containsPoint(p)) {
				return s;
			}
		}
		//nothing found
		return null;
	}

	public void setTaggedAll(boolean t, Graphics g) {
		for (Enumeration e = elements(); e.hasMoreElements();) {
			VectorShape s = ((VectorShape) e.nextElement());
			// draw handles (a toggle) if the new tag state doesn't reflect the old one
			if (s.tagged != t) {
				// Handles are drawn in XOR, so drawing them again erases them; only shapes whose
				// state changes are redrawn.
				s.drawHandles(g);
			}
			s.tagged = t;
		}
	}

	// count the tagged shapes
	public int taggedCount() {
		int c = 0;

		for (Enumeration e = elements(); e.hasMoreElements();) {
			if (((VectorShape) e.nextElement()).tagged) {
				c++;
			}
		}
		return c;
	}

	public ShapeList getTaggedShapes() {
		//create an array of the tagged shapes
		ShapeList l = new ShapeList();
		for (Enumeration e = elements(); e.hasMoreElements();) {
			VectorShape s = (VectorShape) e.nextElement();
			if (s.tagged) {
				l.addElement(s);
			}
		}
		return l;
	}

	public void moveRelAll(int dx, int dy) {
		// The delta is converted once using the first shape's transform and applied to all shapes,
		// which assumes they share one transform.
		boolean firstPass = true;
		double dx1 = 0, dy1 = 0;
		
		for (Enumeration e = elements(); e.hasMoreElements();) {
			VectorShape s = ((VectorShape) e.nextElement());
			//transform the delta to the local pixels
			if (firstPass) {
				firstPass = false;
				// Throws ArithmeticException if that transform cannot be inverted.
				Vec2 dxy = s.transform.createInverse().deltaTransform(dx, dy);
				dx1 = dxy.x;
				dy1 = dxy.y;
			}
			s.moveBy(dx1, dy1);
		}
	}

	//remove the tagged shapes
	public void removeTaggedShapes() {
		for (Enumeration e = elements(); e.hasMoreElements();) {
			VectorShape s = (VectorShape) e.nextElement();
			if (s.tagged) {
				// Removing during enumeration would disturb it, so the scan restarts after each
				// removal until no tagged shape remains.
				removeElement(s);
				//repeat recursively
				removeTaggedShapes();
				break;
			}
		}
	}

	public boolean isModified() {
		// Only the element count is compared, so an edit that keeps the count the same is not
		// detected.
		if (elementCount != savedCount) {
			return true;
		}
		return false;
	}

	public void resetModifiedState() {
		savedCount = elementCount;
	}
	
	public void incModCount() {
		// Lowering the saved count makes the count differ, so isModified reports true until the
		// next reset.
		savedCount--;
	}
}
