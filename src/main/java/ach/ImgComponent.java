package ach;

import app.file.pr;
import ach.image.EMemImageSource;
import vectorGraphics.ShapeList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
An img component should be used when a canvas is needed to display an
image, just as in cases where a plain canvas is used.
**/

public class ImgComponent extends Component implements ImgComponentIntf {
	/**
	 * String comparison of the version, so "1.10" and later still compare at or above "1.1"
	 * because the second character decides first.
	 */
	static boolean javaAtLeast11 = System.getProperty("java.version").compareTo("1.1") >= 0;
	private static boolean javaAtLeast12 = System.getProperty("java.version").compareTo("1.2") >= 0;

	private Dimension cachedSize = new Dimension(0, 0);
	private Container parent;
	private boolean resizing = false;
	private boolean dirty = true;

	private Image offscreen = null;
	private boolean doubleBuffering = false;
	public boolean needsFocus = !javaAtLeast11;

	private Rectangle backgroundExclusion = new Rectangle();
	private Rectangle lastExclusion = new Rectangle(-1, -1, -1, -1);

	/**
	Set clearBeforePaint to true if you wish the component to
	clear the area "behind" the image before each paint.
	**/
	public boolean
	/**
	If clearBeforePaint is true, then the ImgComponent will be
	cleared before it is painted.
	**/
	clearBeforePaint = false,

	/**
	If clearBackground is true, then the ImgComponent will be
	cleared behind the main image, but in front of the checkerboard
	background.
	**/
	clearBackground = false;
	/**
	 * Built once per instance from a 128x128 two-colour pattern; the constructor waits on it so
	 * tileBackground can read its width and height at once.
	 */
	private Image transparencyImage = createImage(createCheckerboard());
	private Image image = null;
	private int imageX, imageY, imageWidth, imageHeight, updateFlags = ImageObserver.ALLBITS;
	private Color placeholderColor = Color.lightGray;
	private static int trackerIdBase = 12;
	private ImageObserver observer = null;
	private String errorMessage = null;
	private ShapeList shapes = null;

	public ImgComponent(Container parent) {
		initialize(parent);
	}

	public ImgComponent(Container parent, ImageObserver observer) {
		this.observer = observer;
		initialize(parent);
	}

	private void initialize(Container parent) {
		this.parent = parent;
		cachedSize = size();
		waitForImage(transparencyImage, this);
		setBackground(Color.white);
		pr.reg(null);
	}

	/**
	Set to true to paint through an offscreen image.
	**/
	public void setDoubleBuffering(boolean shouldUse) {
		doubleBuffering = shouldUse;
	}

	/**
	Returns true if the display is being double buffered.
	**/
	public boolean getDoubleBuffering() {
		return doubleBuffering;
	}

	/**
	Returns the canvas' offscreen image, if double buffering is used.
	This may be used to create additional offscreen graphics within
	the confines of the real offscreen graphics.
	**/
	public Image getOffscreen() {
		return offscreen;
	}

	private Dimension computeSize(Container parent) {
		// A zero size means the component is not laid out itself; the size is then taken from an
		// ImgCanvas in the parent that wraps this component, else the last cached size stays.
		if(super.size().width == 0 && super.size().height == 0) {
			Container container = parent;
			if(container != null) {
				// Take the size of the canvas in the container that holds this component.
				for(int loop = 0; loop < container.countComponents(); loop++) {
					Component component;
					if((component = container.getComponent(loop)) != null)
						if(component instanceof ImgCanvas && ((ImgCanvas)component).component == this)
							cachedSize = new Dimension(component.size().width, component.size().height);
				}
			}
		} else cachedSize = super.size();
		return cachedSize;
	}

	/**
	Returns the size according to the container.
	**/
	public Dimension size() {
		return computeSize(parent);
	}

	/**
	Returns the size according to the container.
	**/
	public Dimension getSize() {
		return size();
	}

	public void resize(Dimension size) {
		// Guards against re-entry, since super.resize can call back into the overridden resize or
		// setSize.
		if(resizing) return;
		resizing = true; 
		super.resize(size);
		cachedSize = size;
		// Dropping the buffer forces a new one at the new size on the next double-buffered paint.
		offscreen = null;
		resizing = false;
		dirty = true;
	}

	public void resize(int width, int height) {
		resize(new Dimension(width, height));
	}

	public void setSize(Dimension size) {
		resize(size);
	}

	public void setSize(int width, int height) {
		resize(width, height);
	}

	public Dimension minimumSize() {
		return cachedSize;
	}

	public Dimension getMinimumSize() {
		return cachedSize;
	}

	public Dimension preferredSize() {
		return cachedSize;
	}

	public Dimension getPreferredSize() {
		return cachedSize;
	}

	/**
	This method excludes a region from being background filled with
	the alternate shade pattern.
	**/
	public void setBackgroundExclusion(int x, int y, int width, int height) {
		backgroundExclusion.reshape(x, y, width, height);
	}

	/**
	Grab the focus if required for key listening.
	**/
	public void checkFocus() {
		if(needsFocus) super.requestFocus();
	}

	private static void waitForImage(Image image, Component component) {
		int trackerID = trackerIdBase + 1;
		MediaTracker tracker;
		(tracker = new MediaTracker(component)).addImage(image, trackerID);
		try { tracker.waitForID(trackerID); }
		catch(InterruptedException exception) {
		}
	}

	private static ImageProducer createCheckerboard() {
		byte[] data = new byte[128 * 128], rgbs = {0, 0, 0, (byte)255, (byte)255, (byte)255};
		int loop1, loop2, counter = 0;
		for(loop1 = 0; loop1 < 128; loop1++)
		for(loop2 = 0; loop2 < 128; loop2++) data[counter++] = (byte)((loop1 + loop2) % 2);
		IndexColorModel model = new IndexColorModel(8, 2, rgbs, 0, false);
		return new MemoryImageSource(128, 128, model, data, 0, 128);
	}

	private static void tileBackground(Component component, Graphics g, Image image, Rectangle exclude, boolean clear) {
		// No sense wasting time if the rectangle's too small.
		if(exclude.width <= 0 || exclude.height <= 0) return;

		Rectangle bounds = component.bounds();
		if(clear) {
			g.setColor(component.getBackground());
			// With clear set, four strips are filled around the exclusion: above, left, below and
			// right.
			g.fillRect(0, 0, bounds.width, exclude.y);
			g.fillRect(0, exclude.y, exclude.x, bounds.height - exclude.y);
			g.fillRect(exclude.x, exclude.y + exclude.height, bounds.width - exclude.x, bounds.height - exclude.height - exclude.y);
			g.fillRect(exclude.x + exclude.width, exclude.y, bounds.width - exclude.x - exclude.width, exclude.height);
		} else {
			Image temp = null;
			int loopx, loopy, chunkWidth = image.getWidth(null), chunkHeight = image.getHeight(null);
			if(chunkHeight <= 0) return;
			for(loopy = 0; loopy < bounds.height; loopy += chunkHeight) {
				for(loopx = 0; loopx < bounds.width; loopx += chunkWidth) {
					// Tiles crossing the exclusion are cropped into the parts lying outside it;
					// whole tiles are drawn as they are.
					if(exclude.intersects(new Rectangle(loopx, loopy, chunkWidth, chunkHeight))) {
						// Top intersect?
						if(loopy < exclude.y) {
							CropImageFilter filter = new CropImageFilter(0, 0, chunkWidth, exclude.y - loopy);
							waitForImage(temp = component.createImage(new FilteredImageSource(image.getSource(), filter)), component);
							g.drawImage(temp, loopx, loopy, null);
						}
						// Bottom intersect?
						if(loopy < exclude.y + exclude.height) {
							int excludeBottom = exclude.y + exclude.height - loopy;
							if(chunkHeight > excludeBottom && loopy + excludeBottom < bounds.height) {
								CropImageFilter filter = new CropImageFilter(0, excludeBottom, chunkWidth, chunkHeight - excludeBottom);
								waitForImage(temp = component.createImage(new FilteredImageSource(image.getSource(), filter)), component);
								g.drawImage(temp, loopx, loopy + excludeBottom, null);
							}
						}
						// Left intersect?
						if(loopx < exclude.x) {
							CropImageFilter filter = new CropImageFilter(0, 0, exclude.x - loopx, chunkHeight);
							waitForImage(temp = component.createImage(new FilteredImageSource(image.getSource(), filter)), component);
							g.drawImage(temp, loopx, loopy, null);
						}
						// Right intersect?
						if(loopx < exclude.x + exclude.width) {
							int excludeRight = exclude.x + exclude.width - loopx;
							if(chunkWidth > excludeRight && loopx + excludeRight < bounds.width) {
								CropImageFilter filter = new CropImageFilter(excludeRight, 0, chunkWidth - excludeRight, chunkHeight);
								waitForImage(temp = component.createImage(new FilteredImageSource(image.getSource(), filter)), component);
								g.drawImage(temp, loopx + excludeRight, loopy, null);
							}
						}
					} else g.drawImage(image, loopx, loopy, null);
				}
			}
		}
	}

	/**
	Draw an image inside this canvas.
	**/
	public void drawImage(Image image, int x, int y, int width, int height, int quality) {
		boolean saveOld = true;
		// Use getScaledInstance() if available.
		if(image != null && javaAtLeast11) 
			try {
				this.image = image.getScaledInstance(width, height, quality);
				// -1 marks natural size, so paintContents draws the prescaled image without
				// scaling it again.
				imageWidth = imageHeight = -1;
				saveOld = false;
			} catch(NoSuchMethodError exception) {
			}
		if(saveOld) {
			this.image = image;
			imageWidth = width;
			imageHeight = height;
		}

		imageX = x;
		imageY = y;
		errorMessage = null;
	}

	/**
	Draw an image inside this canvas, with the correct size.
	**/
	public void drawImage(Image image, int x, int y) {
		this.image = image;
		imageX = x;
		imageY = y;
		imageWidth = imageHeight = -1;
		errorMessage = null;
	}

	/**
	Draw an image scaled to the largest size possible that fits
	within this canvas immediately.
	**/
	public void fitInImage(Image image, Dimension imageSize, int quality) {
		Dimension targetSize = cachedSize;
		// Scale by width first; if the height then overflows, scale by height. Example: a 200x100
		// target and a 400x400 image give ratio 0.5, height 200 overflows, so 0.25 is used and the
		// result is 100x100 at offset 50,0.
		double newWidth = targetSize.width, newHeight = targetSize.height, ratio = (double)targetSize.width / imageSize.width;
		if(ratio * imageSize.height <= targetSize.height) newWidth = newHeight = ratio;
		else newWidth = newHeight = (double)targetSize.height / imageSize.height;
		// Now calculate.
		newWidth *= imageSize.width;
		newHeight *= imageSize.height;
		// Offset the image so it's centered in the window.
		int offsetX = (targetSize.width - (int)newWidth) / 2,
		offsetY = (targetSize.height - (int)newHeight) / 2;

		backgroundExclusion.reshape(offsetX, offsetY, (int)newWidth, (int)newHeight);
		// When no scaling is needed, the direct draw avoids making a scaled copy.
		if(imageSize.equals(new Dimension((int)newWidth, (int)newHeight))) drawImage(image, offsetX, offsetY);
		else drawImage(image, offsetX, offsetY, (int)newWidth, (int)newHeight, quality);
	}

	/**
	Draw text on the canvas.  Replaces any image that previously
	existed.
	**/
	public void drawError(String theError) {
		image = null;
		errorMessage = theError;
		if(parent != null) repaint();
	}

	public void drawShapes(ShapeList shapes) {
		this.shapes = shapes;
	}

	final void paintContents(Graphics newGraphics, Container parent, Component target) {
		Graphics g, offgraphics = newGraphics;
		if(doubleBuffering) {
			// The buffer is recreated lazily after resize clears it; if the target cannot yet
			// create images, nothing is painted.
			if(offscreen == null) offscreen = target.createImage(target.size().width, target.size().height);
			if(offscreen == null) return;
			offgraphics = g = offscreen.getGraphics();
			offgraphics.setClip(0, 0, size().width, size().height);
		} else g = newGraphics;

		// Clear to the background color if required.
		if(clearBeforePaint || errorMessage != null || dirty) {
			target.setBackground(getBackground());
			g.setColor(getBackground());
			g.fillRect(0, 0, target.size().width, target.size().height);
			dirty = false;
		}
		if(errorMessage != null) {
			g.setColor(Color.black);
			int newline, position = 15;
			String newMessage = errorMessage;
			do {
				// Only a carriage return splits lines; a following line feed is dropped. A break
				// at index 0 is not split, so text starting with "\r" draws as one line.
				if((newline = newMessage.indexOf("\r")) > 0) {
					g.drawString(newMessage.substring(0, newline), 0, position);
					newMessage = newMessage.substring(newline + 1);
					if(newMessage.startsWith("\n")) newMessage = newMessage.substring(1);
					position += 20;
				} else g.drawString(newMessage, 0, position);
			} while(newline > 0);
		} else {
			if(image != null) {
				boolean narrowed = false;
				if(image.getSource() instanceof EMemImageSource) {
					EMemImageSource source = (EMemImageSource)image.getSource();
					Dimension dim = computeSize(parent);
					// Draw with the source one pixel narrower, then restore its width.
					if(source.pixelscan == source.width && imageWidth < 1 && source.width < dim.width && source.height > dim.height && javaAtLeast12) {
						narrowed = true;
						source.width--;
					}
				}
				if(imageWidth >= 1 && imageHeight >= 1) g.drawImage(image, imageX, imageY, imageWidth, imageHeight, target);
				else g.drawImage(image, imageX, imageY, target);
				// Restores the width decremented above, so the shared source is left as it was
				// before the paint.
				if(narrowed) ((EMemImageSource)image.getSource()).width++;
			} else if(imageHeight != 0 || !parent.isVisible()) {
				g.setColor(placeholderColor);
				g.fillRect(imageX, imageY, imageWidth, imageHeight);
				g.setColor(Color.black);
				g.drawRect(imageX, imageY, imageWidth, imageHeight);
				g.drawLine(imageX + 1, imageY + 1, imageX + imageWidth - 2, imageY + imageHeight - 2);
				g.drawLine(imageX + imageWidth - 2, imageY + 1, imageX + 1, imageY + imageHeight - 2);
			}

			// Tiling is skipped only while an image is partly loaded and the exclusion has not
			// moved since the last tile; any other state repaints the checkerboard.
			if(image == null || updateFlags != ImageObserver.SOMEBITS || !backgroundExclusion.equals(lastExclusion)) {
				// A copy is kept, since backgroundExclusion is reshaped in place and sharing it
				// would make the comparison always equal.
				lastExclusion = new Rectangle(backgroundExclusion.x, backgroundExclusion.y, backgroundExclusion.width, backgroundExclusion.height);
				tileBackground(target, g, transparencyImage, backgroundExclusion, clearBackground);
			}

			// Pause briefly before drawing the shapes.
			if(shapes != null) {
				// A fixed 50 ms pause holds the painting thread each time shapes are drawn.
				try { Thread.sleep(50); } catch(InterruptedException exception) {}
				shapes.drawAll(g, true);
			}
		}
		if(doubleBuffering) {
			newGraphics.drawImage(offscreen, 0, 0, null);
			offgraphics.dispose();
		}
	}

	public void requestFocus() {
		if(OkBox.currentOkBox != null) OkBox.showCurrentOkBox();
		super.requestFocus();
	}

	public void paint(Graphics g) {
		super.paint(g);
		if(parent != null) paintContents(g, parent, this);
	}

	public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
		updateFlags = flags;
		// Collect garbage once loading has finished, failed or been aborted.
		if((flags & 0xf0) != 0) System.gc();
		if((flags & ImageObserver.ABORT) != 0) {
			repaint();
			return false;
		}
		// This block is never reached, since the same ABORT test above has already returned.
		if((flags & ImageObserver.ABORT) != 0) {
			// I'm not completely sure whether this is necessary…
			this.image.flush();
		}
		if(observer != null) observer.imageUpdate(image, flags, x, y, width, height);
		return super.imageUpdate(image, flags, x, y, width, height);
	}

	public void update(Graphics g) {
		// Paint without clearing first.
		paint(g);
	}
}
