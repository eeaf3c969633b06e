package ach.image;

/**
 * A TIFF RATIONAL value, such as a resolution in dots per unit: numerator / denominator.
 */
public class Rational {

	public int numerator = 96;
	public int denominator = 1;

	public double toDouble() {
		return denominator == 0 ? 0.0 : (double) numerator / (double) denominator;
	}
}
