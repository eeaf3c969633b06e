/*
 * Wraps an AWT Scrollbar as a ScrollComponent, passing calls straight through and mapping the
 * newer getter and setter names onto the older ones. Values are clamped into min to max minus
 * visible before they reach the scrollbar.
 */
package ach;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Scrollbar;

public class TScrollBar implements ScrollComponent {

	private Scrollbar scrollbar;

	public TScrollBar(int orientation, int value, int visible, int min, int max) {
		scrollbar = new Scrollbar(orientation, value, visible, min, max);
	}

	public Component getEmbeddedComponent() {
		return scrollbar;
	}

	public int getLineIncrement() {
		return scrollbar.getLineIncrement();
	}

	public int getPageIncrement() {
		return scrollbar.getPageIncrement();
	}

	public void setPageIncrement(int increment) {
		scrollbar.setPageIncrement(increment);
	}
 
	public void setLineIncrement(int increment) {
		scrollbar.setLineIncrement(increment);
	}

	public int getVisible() {
		return scrollbar.getVisible();
	}

	public int getMaximum() {
		return scrollbar.getMaximum();
	}

	public int getMinimum() {
		return scrollbar.getMinimum();
	}

	public int getValue() {
		return scrollbar.getValue();
	}

	// check for visibility
	public void setValue(int value) {
		// With max 100 and visible 50, 80 becomes 50; with min 0, -5 becomes 0.
		scrollbar.setValue((value < scrollbar.getMinimum()) ? scrollbar.getMinimum() :
				(value > scrollbar.getMaximum()-scrollbar.getVisible()) ?
				scrollbar.getMaximum()-scrollbar.getVisible() : value);

	}

	/**
	 * Clamps against the new bounds passed in, not the current ones: value 90 with visible 20 and
	 * max 100 becomes 80.
	 */
	public void setValues(int value, int visible, int min, int max) {
		// check the visibility boundaries
		if (value < min) {
			value = min;
		}
		else if (value > max-visible) {
			value = max-visible;
		}
		scrollbar.setValues(value, visible, min, max);
	}

	public Dimension size() {
		return scrollbar.size();
	}

	/**
	 * Newer names delegate to the older methods, so callers using either style get the same
	 * result.
	 */
	public Dimension getSize() {
		return size();
	}

	public void disable() {
		scrollbar.disable();
	}

	public void enable() {
		scrollbar.enable();
	}

	public void setEnabled(boolean b) {
		if (b) enable();
		else disable();
	}

	public void show() {
		scrollbar.show();
	}

	public void hide() {
		scrollbar.hide();
	}

	public void setVisible(boolean b) {
		if (b) show();
		else hide();
	}

	public Dimension minimumSize() {
		return scrollbar.minimumSize();
	}

	public Dimension getMinimumSize() {
		return minimumSize();
	}

	public Dimension preferredSize() {
		return scrollbar.preferredSize();
	}

	public Dimension getPreferredSize() {
		return preferredSize();
	}
}
