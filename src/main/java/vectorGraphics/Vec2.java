/*
 * Mutable pair of doubles, returned as points and offsets by transforms.
 */
package vectorGraphics;

// Vec2.java - 2D vector

public final class Vec2 {

	public double x, y;

	public Vec2() {
	}

	public Vec2(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
