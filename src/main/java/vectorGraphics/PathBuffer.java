package vectorGraphics;

/**
 * A Path buffer holds a growable list of points (vertices).
 */
public final class PathBuffer {

	/**
	 * Only the first count entries are valid; the arrays can be longer than count.
	 */
	double[] xs = new double[8];
	double[] ys = new double[8];
	int count = 0;

	public final void add(double x, double y) {
		//extend the array by half again of its length
		if (xs.length <= count) {
			// Grows by 1.5 times, so 8 becomes 12 and then 18, without ever reaching zero.
			double[] newXs = new double[xs.length + (xs.length / 2)];
			double[] newYs = new double[ys.length + (ys.length / 2)];
			//copy the elements
			System.arraycopy(xs, 0, newXs, 0, count);
			System.arraycopy(ys, 0, newYs, 0, count);
			xs = newXs;
			ys = newYs;

		}
		//add the values to the arrays
		xs[count] = x;
		ys[count++] = y;
	}
}
