/*
 * Wraps an ImgComponent in an AWT Canvas. Size, background and drawing calls are passed on to the
 * component, and each drawing call then requests a repaint. paint copies the public flags into the
 * component and has it paint its contents into the component's own graphics when it supplies one,
 * otherwise straight onto the canvas. Apart from those flags, all image state lives in the
 * component.
 */
package ach;

import vectorGraphics.ShapeList;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

public class ImgCanvas extends Canvas implements ImgComponentIntf {

	ImgComponent component;
	private Container parent;

	/**
	 * Focus has to be requested explicitly only on VMs older than Java 1.1; checkFocus acts on
	 * this flag.
	 */
	public boolean needsFocus = !ImgComponent.javaAtLeast11;

	public boolean clearBeforePaint = false;
	public boolean clearBackground = false;

	public ImgCanvas(Container parent) {
		this.parent = parent;
		component = new ImgComponent(null);
		component.setSize(size());
		syncFlags();
	}

	public ImgCanvas(Container parent, ImageObserver observer) {
		this.parent = parent;
		component = new ImgComponent(null, observer);
		component.setSize(size());
		syncFlags();
	}

	public void setDoubleBuffering(boolean state) {
		component.setDoubleBuffering(state);
	};

	public boolean getDoubleBuffering() {
		return component.getDoubleBuffering();
	};

	public Image getOffscreen() {
		return component.getOffscreen();
	}

	/**
	 * The flags are public and may change after construction, so paint copies them again every
	 * time.
	 */
	private void syncFlags() {
		component.needsFocus = needsFocus;
		component.clearBeforePaint = clearBeforePaint;
		component.clearBackground = clearBackground;
	}

	/**
	 * Both the old and new resize and setSize forms are overridden, so the component matches the
	 * canvas size whichever one a caller uses.
	 */
	public void resize(Dimension d) {
		super.resize(d);
		component.resize(d);
	}

	public void resize(int w, int h) {
		super.resize(w, h);
		component.resize(w, h);
	}

	public void setSize(Dimension d) {
		super.setSize(d);
		component.setSize(d);
	}

	public void setSize(int w, int h) {
		super.setSize(w, h);
		component.setSize(w, h);
	}

	public void setBackground(Color color) {
		super.setBackground(color);
		component.setBackground(color);
	}

	public void setBackgroundExclusion(int x, int y, int w, int h) {
		component.setBackgroundExclusion(x, y, w, h);
	}

	public void checkFocus() {
		if (needsFocus) 
		{ super.requestFocus(); }
	}

	//--------------------------------------------------------------------

	public void drawImage(Image img, int x, int y,
			int width, int height, int scalingMethod) {
		component.drawImage(img, x, y, width, height, scalingMethod);
		repaint();
	}

	public void drawImage(Image img, int x, int y) {
		component.drawImage(img, x, y);
		repaint();
	}

	public void fitInImage(Image img, Dimension d, int scalingMethod) {
		component.fitInImage(img, d, scalingMethod);
		repaint();
	}

	public void drawError(String s) {
		component.drawError(s);
		repaint();
	}

	public void drawShapes(ShapeList imageShapes) {
		component.drawShapes(imageShapes);
		repaint();
	}

	//--------------------------------------------------------------------

	public void requestFocus() {
		// Calls OkBox.showCurrentOkBox when a current box is set, as Gauge.dispose also does,
		// before the canvas takes focus.
		component.requestFocus();
		if (OkBox.currentOkBox != null) {
			OkBox.showCurrentOkBox();
		}
		super.requestFocus();
	}

	public void paint(Graphics g) {
		syncFlags();
		Graphics offscreenGC = component.getGraphics();
		if (offscreenGC != null) {
			component.paintContents(offscreenGC, parent, this);
		}
		else { // no graphics from the component: paint directly
			component.paintContents(g, parent, this);
		}
		// Only graphics obtained from the component are disposed here; the g passed in belongs to
		// AWT.
		if (offscreenGC != null) { offscreenGC.dispose(); }
	}

	public void update(Graphics g) { paint(g); } // paint without clearing first

	public boolean imageUpdate(Image img, int infoflags,
			int x, int y, int width, int height) {
		// The component sees every image update, while the value returned from Canvas tells AWT
		// whether further updates are wanted.
		component.imageUpdate(img, infoflags, x, y, width, height);
		return super.imageUpdate(img, infoflags, x, y, width, height);
	}

} // ImgCanvas
