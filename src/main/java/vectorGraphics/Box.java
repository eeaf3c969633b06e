/*
 * Plain mutable rectangle of double position and size, left at zero by the no-argument
 * constructor.
 */
package vectorGraphics;

// Box.java - bounding box

public final class Box {

	public double x, y, width, height;

	public Box() {
	}

	public Box(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
