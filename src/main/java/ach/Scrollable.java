package ach;

/**
 * A view that can be scrolled to an absolute position (used by NavDialog).
 */
public interface Scrollable {
	void scrollAbs(int x, int y);
}
