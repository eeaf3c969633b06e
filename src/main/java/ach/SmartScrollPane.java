/*
 * Decides, from a container's client area and a canvas size, whether a horizontal and a vertical
 * scrollbar are needed. The bars are added to the container's south and east on first need, then
 * shown, hidden and resized. Callers read the scroll offset with getHorizValue and getVertValue,
 * set it with the setters, and pass bar events to doScrollStep. Offsets are scaled between bar
 * value and canvas position when the runtime's scrollbar needs it. A canvas smaller than the view
 * gets a negative offset that centers it.
 */
package ach;

import app.file.pr;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Scrollbar;

public class SmartScrollPane {

	public ScrollComponent
		sbHoriz,
		sbVert;

	// private variables
	private boolean
		versionEqualGreater1_1 = System.getProperty("java.version").compareTo("1.1")>=0,
		sbHenabled = false,
		sbVenabled = false,
		isAddedSbHoriz = false,
		isAddedSbVert = false,
		needScaling = false;
	/**
	 * Set only when scaling is needed on a runtime older than 1.1; doScrollStep then moves the
	 * bars itself.
	 */
	public boolean needStepAdjust = false;
	/**
	 * Time of the last updateScrollbars; doScrollStep undoes events within 50 ms of it.
	 */
	private long lastUpdateTimeMillis = 0;

	public int
		sbHlinc = 8,
		sbVlinc = 8,
		oldHvalue = 0,
		oldVvalue = 0;


	public SmartScrollPane(int hValue, int hVisible, int hMin, int hMax,
	                       int vValue, int vVisible, int vMin, int vMax) {

		// create scrollbars
		sbHoriz = new TScrollBar(Scrollbar.HORIZONTAL, 0, 50, 0, 100);

		// test for scaling support
		sbHoriz.setValues(80, 50, 0, 100);
		// TScrollBar clamps 80 to 100 minus 50, so the value reads 50 unless the underlying
		// scrollbar stores it otherwise; only runtimes before 1.1 are then marked for scaling.
		needScaling = (sbHoriz.getValue() != 50 && !versionEqualGreater1_1);
		sbHoriz.setValues(hValue, hVisible, hMin, hMax);
		sbVert = new TScrollBar(Scrollbar.VERTICAL, vValue, vVisible, vMin, vMax);

		if ((System.getProperty("java.version")).compareTo("1.1") < 0 && needScaling)
			needStepAdjust = true;

		pr.reg(null);
	}


	public void updateScrollbars(Container c, Dimension canvasSize) {

		int hClientSize = 0;
		int vClientSize = 0;

		// get client component size
		if ((c.getLayout() instanceof GridBagLayout) || (c instanceof Frame)) {
			// Insets are subtracted only for GridBagLayout containers and frames.
			hClientSize = c.size().width - c.insets().left - c.insets().right;
			vClientSize = c.size().height - c.insets().top - c.insets().bottom;
		} else {
			hClientSize = c.size().width;
			vClientSize = c.size().height;
		}

		// check, if we need the vertical scrollbar
		if (vClientSize < canvasSize.height)
			hClientSize -= sbVert.size().width;

		// check, if we need the horizontal scrollbar
		if (hClientSize < canvasSize.width) {

			// Example: a 400-wide area and a 16-wide vertical bar leave 384. A 500-wide canvas
			// exceeds that, so the horizontal bar appears with line step 384/16 = 24.
			oldHvalue = sbHoriz.getValue();
			sbHlinc = hClientSize / 16;

			if (!sbHenabled) {

				sbHoriz.setValues(oldHvalue, hClientSize, 0, canvasSize.width);

				sbHoriz.setPageIncrement(hClientSize);
				sbHoriz.setLineIncrement(sbHlinc);

				// add component with scrollbar
				if (!isAddedSbHoriz) {
					// Added once; later passes only show or hide it.
					c.add("South", sbHoriz.getEmbeddedComponent());
					isAddedSbHoriz = true;
				}

				// enable scrollbar
				sbHoriz.enable();
				sbHoriz.show();

				c.validate();
				sbHenabled = true;

			} else {

				// Values are reset only when the visible size or canvas width changed, so the
				// position holds otherwise.
				if (sbHoriz.getVisible() != hClientSize ||
				    sbHoriz.getMaximum() != canvasSize.width) {

					// adjust scrollbar position
					sbHoriz.setValues(oldHvalue, hClientSize, 0, canvasSize.width);

					sbHoriz.setPageIncrement(hClientSize);
					sbHoriz.setLineIncrement(sbHlinc);
				}
			}

		} else if (sbHenabled) {

			// disable scrollbar
			sbHoriz.disable();
			sbHoriz.hide();
			sbHenabled = false;
			c.validate();
		}

		if (sbHenabled) {
			// A shown horizontal bar takes its height off the vertical client size before the
			// vertical test.
			vClientSize -= sbHoriz.size().height;
		}
		if (vClientSize < canvasSize.height) {
			oldVvalue = sbVert.getValue();
			sbVlinc = vClientSize / 16;
			if (!sbVenabled) {
				sbVert.setValues(oldVvalue, vClientSize, 0, canvasSize.height);
				sbVert.setPageIncrement(vClientSize);
				sbVert.setLineIncrement(sbVlinc);
				// add component with scrollbar
				if (!isAddedSbVert) {
					c.add("East", sbVert.getEmbeddedComponent());
					isAddedSbVert = true;
				}
				// enable scrollbar
				sbVert.enable();
				sbVert.show();
				c.validate();
				sbVenabled = true;
			} else {
				if (sbVert.getVisible() != vClientSize || sbVert.getMaximum() != canvasSize.height) {
					sbVert.setValues(oldVvalue, vClientSize, 0, canvasSize.height);
					sbVert.setPageIncrement(vClientSize);
					sbVert.setLineIncrement(sbVlinc);
				}
			}
		} else if (sbVenabled) {
			sbVert.disable();
			sbVert.hide();
			sbVenabled = false;
			c.validate();
		}

		lastUpdateTimeMillis = System.currentTimeMillis();
	}


	// enable/disable properties and methods
	public boolean isSbHenabled() {
		return sbHenabled;
	}

	public boolean isSbVenabled() {
		return sbVenabled;
	}


	public void disableScrollPane() {
		if (sbHenabled) {
			sbHoriz.disable();
			sbHoriz.hide();
			sbHenabled = false;
		}
		if (sbVenabled) {
			sbVert.disable();
			sbVert.hide();
			sbVenabled = false;
		}
	}


	public int getVisibleWidth(Container c) {

		int hClientSize;

		// get client component size
		if ((c.getLayout() instanceof GridBagLayout) || (c instanceof Frame))
			hClientSize = c.size().width - c.insets().left - c.insets().right;
		else
			hClientSize = c.size().width;

		// check, if we need the vertical scrollbar
		if (sbVenabled)
			hClientSize -= sbVert.size().width;

		return hClientSize;
	}


	public int getVisibleHeight(Container c) {

		int vClientSize;

		// get client component size
		if ((c.getLayout() instanceof GridBagLayout) || (c instanceof Frame))
			vClientSize = c.size().height - c.insets().top - c.insets().bottom;
		else
			vClientSize = c.size().height;

		if (sbHenabled) {
			vClientSize -= sbHoriz.size().height;
		}
		return vClientSize;
	}


	public int getHorizValue(Container c, int canvasWidth) {

		int hValue;
		// adjust X position
		if (sbHenabled) {
			if (needScaling) {
				// Canvas 1000 wide, visible 400 gives maxValue 600; a bar value of 500 becomes
				// 500*600/1000 = 300.
				int maxValue = canvasWidth - getVisibleWidth(c);

				hValue = Math.min((sbHoriz.getValue() * maxValue / canvasWidth), maxValue);
			} else
				hValue = sbHoriz.getValue();

		} else {
			// Without a bar a narrower canvas is centered: visible 500, canvas 300 gives -100.
			if (getVisibleWidth(c) > canvasWidth)
				hValue = -((getVisibleWidth(c)-canvasWidth)/2);
			else hValue = 0;
		}
		return hValue;
	}


	public int getVertValue(Container c, int canvasHeight) {

		int vValue;
		// adjust Y position
		if (sbVenabled) {
			if (needScaling) {
				int maxValue = canvasHeight - getVisibleHeight(c);

				vValue = Math.min((sbVert.getValue() * maxValue / canvasHeight), maxValue);
			} else
				vValue = sbVert.getValue();

		} else {
			if (getVisibleHeight(c) > canvasHeight)
				vValue = -((getVisibleHeight(c)-canvasHeight)/2);
			else vValue = 0;
		}
		return vValue;
	}


	public void setHorizValue(int xPos, Container c, int canvasWidth) {

		int value;

		if (needScaling) {
			int maxValue = canvasWidth - getVisibleWidth(c);

			// Inverse of the getHorizValue scaling: 300*1000/600 = 500. A zero maxValue keeps the
			// position, avoiding division by zero.
			if (maxValue != 0)
				value = Math.min((xPos * canvasWidth / maxValue), canvasWidth);
			else value = xPos;
		} else
			value = xPos;

		sbHoriz.setValues(value, getVisibleWidth(c), 0, canvasWidth);

		oldHvalue = value;
	}


	public void setVertValue(int yPos, Container c, int canvasHeight) {

		int value;

		if (needScaling) {
			int maxValue = canvasHeight - getVisibleHeight(c);

			if (maxValue != 0)
				value = Math.min((yPos * canvasHeight / maxValue), canvasHeight);
			else value = yPos;
		} else
			value = yPos;

		sbVert.setValues(value, getVisibleHeight(c), 0, canvasHeight);
		oldVvalue = value;
	}


	public void saveValues() {
		oldHvalue = sbHoriz.getValue();
		oldVvalue = sbVert.getValue();
	}


	/** restore scrolling position */
	public void restoreValues() {

		sbHoriz.setValue(oldHvalue);
		sbVert.setValue(oldVvalue);
	}


	public synchronized void doScrollStep(Object scrollee, Container c, int n, boolean pageScrolling) {

		// Events within 50 ms of updateScrollbars are undone by restoring the saved positions.
		if (System.currentTimeMillis() - lastUpdateTimeMillis < 50) {
			restoreValues();
			return;
		}

		// Moves by n whole visible sizes when paging, or by n line steps less one.
		if (needStepAdjust) {
			if (pageScrolling) {
				if (scrollee == sbVert)
					sbVert.setValue(sbVert.getValue() + n * getVisibleHeight(c));
				else if (scrollee == sbHoriz)
					sbHoriz.setValue(sbHoriz.getValue() + n * getVisibleWidth(c));
			} else {
				if (scrollee == sbVert)
					sbVert.setValue(sbVert.getValue() + n * (sbVlinc-1));
				else if (scrollee == sbHoriz)
					sbHoriz.setValue(sbHoriz.getValue() + n * (sbHlinc-1));
			}
		}

		// Saved positions feed later restores and the next update.
		saveValues();
	}
}
