package ach;

import java.awt.Component;
import java.awt.Dimension;

/**
 * A scroll bar as SmartScrollPane and ImagePanel use it (implemented by TScrollBar).
 */
public interface ScrollComponent {
	Component getEmbeddedComponent();
	int getLineIncrement();
	int getPageIncrement();
	void setPageIncrement(int increment);
	void setLineIncrement(int increment);
	int getVisible();
	int getMaximum();
	int getMinimum();
	int getValue();
	void setValue(int value);
	void setValues(int value, int visible, int minimum, int maximum);
	Dimension size();
	void disable();
	void enable();
	void show();
	void hide();
}
