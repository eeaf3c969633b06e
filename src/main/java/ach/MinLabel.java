package ach;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Label;

public class MinLabel extends Label {
	/**
	 * The width of an empty label; it is subtracted so the reported size covers the text only.
	 */
	private int baseWidth = super.minimumSize().width;

	public Dimension minimumSize() {
		return new Dimension(super.minimumSize().width - baseWidth, super.minimumSize().height);
	}

	public Dimension getMinimumSize() {
		return minimumSize();
	}

	public Dimension preferredSize() {
		return minimumSize();
	}

	public Dimension getPreferredSize() {
		return minimumSize();
	}

	public void setText(String text) {
		boolean refreshLayout = false;
		// A string comparison, so this branch is only for versions sorting below "1.1".
		if(System.getProperty("java.version").compareTo("1.1") < 0) {
			// Less than Java 1.1 was being used.
			// Drop a leading space.
			if(text.indexOf(' ') == 0) text = text.substring(1);
			refreshLayout = true;
		} else if(baseWidth == 0 && (super.getText() == null || super.getText().length() == 0)) {
			// Java 1.1 or higher was being used.
			// Compensate for the base width of the Label class.

			// baseWidth is the width of the empty label "as is"
			baseWidth = super.minimumSize().width;
			// Keeps 3 pixels of the empty label's width as a margin.
			if(baseWidth >= 3) baseWidth -= 3;
			refreshLayout = true;
		}
		super.setText(text);
		Container parent;
		// The parent is laid out again so the new minimum size takes effect.
		if(refreshLayout && (parent = getParent()) != null) parent.layout();
	}
}
