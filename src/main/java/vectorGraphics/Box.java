package vectorGraphics;

// Box.java - bounding box

public final class Box {

	/**
	 * The first corner (x1, y1), then the width (x2) and height (y2), as Annotations fills a box
	 * and the shapes built from one read it.
	 */
	public double x1, y1, x2, y2;

	public Box() {
	}

	public Box(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
}
