/*
 * Draws a toolbar button on an AWT Canvas from an icon image, using a greyscale copy while
 * disabled; a null icon name gives a thin separator instead. Mouse events drive its look: entering
 * highlights it and starts a tooltip timer, pressing turns the background grey, and releasing
 * posts an ACTION_EVENT whose argument is the toggle state. Event id 99996 calls showTip, which
 * alternately opens and closes the tooltip window. setToggleState also mirrors the state onto a
 * mapped JToggleButton.
 */
package ach;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.image.FilteredImageSource;

import javax.swing.JToggleButton;

import app.file.FileIo;

public class IconButton extends Canvas {

	private	boolean java11Plus = System.getProperty("java.version").compareTo("1.1") >= 0;

	private Image iconImage;
	private Image dimmedImage;

	private static int trackerId = 120;

	private int buttonWidth  = 20;
	private int buttonHeight = 20;
	private int iconPadding  = 3;

	private	boolean highlighted = false;
	private	boolean enabledState = true;
	private	boolean toggleMode = false;
	private	boolean toggleState = false;

	private String toolTip = null;
	/**
	 * One Frame shared by every button as the owner of its tooltip windows, since an AWT Window
	 * needs a parent frame; it is never shown here.
	 */
	private static Frame tipParentFrame = new Frame("");
	private Window tipWindow;
	private int tipX, tipY;
	private ButtonTimer tipThread = null;
	private Component mappedComponent = null;

	/** 
	@param iconFile   the icon to load
	*/
	public IconButton(String iconFile) {
		setBackground(Color.lightGray);
		setIcon(iconFile);
		resize(buttonWidth, buttonHeight);
	} // IconButton()

	/** 
	@param iconFile    the icon to load
	@param toolTipText	the tool tip text
	*/
	public IconButton(String iconFile, String toolTipText) 	{
		setBackground(Color.lightGray);
		setIcon(iconFile);
		this.toolTip = toolTipText;
		resize(buttonWidth, buttonHeight);
	} // IconButton()

	//--------------------------------------------------------------------
	// mapComponent()

	public void mapComponent(Component c) {
		mappedComponent = c;
	}

	//--------------------------------------------------------------------
	// waitForImage()

	private static void waitForImage(Image im, Component observer) {
		int id = trackerId + 1;
		// A new tracker per call, always with id trackerId + 1 (121), so ids never clash.
		// waitForID blocks until the image has loaded or failed, and an interrupt just ends the
		// wait early.
		MediaTracker tracker = new MediaTracker(observer);
		tracker.addImage(im, id);
		try { tracker.waitForID(id); }
		catch (InterruptedException e) { }
	} // waitForImage()

	//--------------------------------------------------------------------
	// setIcon()

	public void setIcon(String iconFile) {
		if (iconFile != null) {
			iconImage = FileIo.loadImage(iconFile, getClass());
			waitForImage(iconImage, this);

			dimmedImage
			= createImage(new FilteredImageSource(iconImage.getSource(),
			new GrayscaleFilter()));
			waitForImage(dimmedImage, this);

			// Icon plus padding on each side: a 16x16 icon gives a 22x22 button, and minimumSize
			// adds 2 more for 24x24. An icon always makes the width at least 6, so paint can treat
			// width 2 as a separator.
			buttonWidth  = iconImage.getWidth(this)  + 2*iconPadding;
			buttonHeight = iconImage.getHeight(this) + 2*iconPadding;
		}
		else {
			// separator
			buttonWidth = 2;
			buttonHeight = 24;
		}
	} // setIcon()

	//--------------------------------------------------------------------
	// disable, enable, isEnabled


	public void setEnabled(boolean state) {
		// Acts only on a real change. A toggled-on button gets its grey background back when
		// re-enabled, and a disabled one always shows light grey.
		if (enabledState != state) {
			enabledState = state;
			if (enabledState) {
				super.enable();
				if (toggleState) { setBackground(Color.gray); }
			}
			else {
				super.disable();
				setBackground(Color.lightGray);
			}
			repaint();
		} 
	} // setEnabled()

	/**
	 * The old AWT enable and disable calls go through setEnabled, so enabledState stays the one
	 * flag that paint and handleEvent check.
	 */
	public void disable() { setEnabled(false); }
	public void enable() { setEnabled(true); }
	public boolean isEnabled() { return enabledState; }


	//--------------------------------------------------------------------
	// setToggleMode, getToggleMode, setToggleState, getToggleState

	public void setToggleMode(boolean toggleModeState) {
		toggleMode = toggleModeState;
	}
	public boolean getToggleMode() { return toggleMode; }

	public void setToggleState(boolean state) {
		toggleState = state;
		// Only sets the state; no action event is posted, so listeners are not told about this
		// change.
		if (state) { setBackground(Color.gray); }
		else { setBackground(Color.lightGray); }

		// Keeps a mapped Swing toggle button in step; any failure there is swallowed, so the
		// icon's own state still changes.
		if (mappedComponent != null) {
			try {
				if (mappedComponent instanceof JToggleButton) {
					((JToggleButton)mappedComponent).setSelected(state);
				}
			}
			catch (Throwable t) { }
		}
	}
	public boolean getToggleState() { return toggleState; }

	//--------------------------------------------------------------------
	// setToolTipText

	public void setToolTipText(String toolTipText) {
		toolTip = toolTipText;
	}


	//--------------------------------------------------------------------
	// getMinimumSize() / getPreferredSize()

	public Dimension minimumSize() {
		return new Dimension(buttonWidth+2, buttonHeight+2);
	}

	public Dimension getMinimumSize() { return minimumSize(); } // Java 1.1
	public Dimension preferredSize() { return minimumSize(); }
	public Dimension getPreferredSize() { return minimumSize(); } // Java 1.1


	//--------------------------------------------------------------------
	// paint()

	public void paint(Graphics g) {
		if (iconImage != null) {
			if (enabledState) {
				g.drawImage(iconImage, iconPadding, iconPadding, this);
			}
			else {
				g.drawImage(dimmedImage, iconPadding, iconPadding, this);
			}
		}
		// Separator: a dark line with a white line one pixel to the right and lower gives an
		// etched look.
		if (buttonWidth == 2) {
			g.setColor(Color.darkGray);
			g.drawLine(0, 0, 0, buttonHeight-2);
			g.setColor(Color.white);
			g.drawLine(1, 1, 1, buttonHeight-1);
		}
		else {
			if (highlighted) {
				g.setColor(Color.darkGray);
				// Highlight frame: a dark rectangle, then a white one shifted by one pixel for a
				// raised edge, then two corner pixels repainted in the background colour. Disabled
				// buttons get only the dark outline.
				g.drawRect(0, 0, buttonWidth-2, buttonHeight-2);
				if (enabledState) {
					g.setColor(Color.white);
					g.drawRect(1, 1, buttonWidth-2, buttonHeight-2);
					g.setColor(getBackground());
					g.drawLine(buttonWidth-2, 1, buttonWidth-2, 1);
					g.drawLine(1, buttonHeight-2, 1, buttonHeight-2);
				}
			}
		}
	} // paint()


	//--------------------------------------------------------------------
	// handleEvent()

	public boolean handleEvent(Event event) {
		switch (event.id) {
		case  Event.MOUSE_ENTER:
			highlighted = true;
			if (toolTip != null) {
				// Tooltip position in screen coordinates. Java 1.1 asks for the location on
				// screen; Java 1.0 adds up the bounds origins of this component and each of its
				// parents.
				if (java11Plus) {
					// Java 1.1
					tipX = event.x + getLocationOnScreen().x;
					tipY = event.y + getLocationOnScreen().y;
				}
				else {
					// Java 1.0
					Component c = this;
					while (c != null) {
						event.translate(c.bounds().x, c.bounds().y);
						c = c.getParent();
					}
					tipX = event.x;
					tipY = event.y;
				}
				if (tipThread == null) {
					tipThread = new ButtonTimer(this);
					tipThread.setDaemon(true);
					tipThread.startWithDelay(20);
				}
			}
			repaint();
			return true;
		case  Event.MOUSE_EXIT : 
			highlighted = false;
			repaint();
			if (tipThread != null || tipWindow != null) {
				tipThread.cancel();
				if (tipWindow != null) {
					tipWindow.dispose();
					tipWindow = null;
				}
				tipThread = null;
			}
			return true;
		case  Event.MOUSE_DOWN :
			if (enabledState) {
				setBackground(Color.gray);
				if (tipThread != null) {
					tipThread.cancel();
					if (tipWindow != null) {
						tipWindow.dispose();
						tipWindow = null;
					}
					tipThread = null;
				}
			}
			return true;
		case  Event.MOUSE_UP :
			if (enabledState) {
				if (toggleMode) {
					// When the toggle turns on, the grey set at MOUSE_DOWN stays as the "on" look;
					// otherwise the background returns to light grey.
					toggleState = !toggleState;
					if (!toggleState) {
						setBackground(Color.lightGray);
					}
				}
				else {
					setBackground(Color.lightGray);
				}
				// Posts an action event with the toggle state as its argument; outside toggle mode
				// that state is always false.
				postEvent(new Event(this, Event.ACTION_EVENT, new Boolean(toggleState)));
				highlighted = false;
			}
			return true;
		case  99996:
			/* tip timer expired */
			return showTip(); 
			}
		return super.handleEvent(event);
	} // handleEvent()

	private boolean showTip() {
		if (toolTip == null) return true;

		// Each call toggles. A visible tip is closed and its timer cancelled; otherwise a new tip
		// opens and a fresh timer starts, so the next expiry closes it.
		if (tipWindow != null) {
			tipWindow.dispose();
			tipWindow = null;
			if (tipThread != null) {
				tipThread.cancel();
				tipThread = null;
			}
		}
		else {
			tipWindow = new Window(tipParentFrame);
			tipWindow.setBackground(new Color(0xc0, 0xc0, 0xff));
			Dimension screenSize = tipWindow.getToolkit().getScreenSize();
			Label tipLabel = new Label(" " + toolTip);
			tipWindow.add("Center", tipLabel);
			tipWindow.pack();
			// Keeps the tip on screen: it moves left of the pointer if it would pass the right
			// edge, and sits 16 pixels below the pointer unless that passes the bottom, in which
			// case it goes above. With screen height 768, tipY 750 and a tip 20 high,
			// 750+20+16=786 > 768, so tipY = 750-24 = 726.
			if (tipX + tipWindow.size().width > screenSize.width) {
				tipX -= tipWindow.size().width;
			}
			if (tipY + tipWindow.size().height + 16 > screenSize.height) {
				tipY -= tipWindow.size().height + 4;
			}
			else {
				tipY += 16;
			}
			tipWindow.move(tipX, tipY);
			tipWindow.show();
			// move again after show()
			tipWindow.move(tipX, tipY);

			tipThread = new ButtonTimer(this);
			tipThread.setDaemon(true);
			tipThread.startWithDelay(80);
		}
		return true;
	} // showTip()


} // class
