package ach;

import java.awt.Dimension;
import java.awt.Image;

import vectorGraphics.ShapeList;

/**
 * The image display surface, implemented by ImgCanvas and ImgComponent.
 */
public interface ImgComponentIntf {
	void setDoubleBuffering(boolean doubleBuffering);
	void resize(Dimension d);
	void resize(int width, int height);
	void setBackgroundExclusion(int x, int y, int width, int height);
	void checkFocus();
	void drawImage(Image img, int x, int y);
	void drawImage(Image img, int x, int y, int width, int height, int scalingMethod);
	void fitInImage(Image img, Dimension d, int scalingMethod);
	void drawError(String message);
	void drawShapes(ShapeList shapes);
}
