package vectorGraphics;

import app.file.ParamUtil;
import ach.image.EMemImageSource;
import ach.image.ImageInfo;
import ach.image.ImgProdObserver;

import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.net.MalformedURLException;
import java.net.URL;

// ImageShape.java - bitmap shape

public final class ImageShape extends RectangleShape implements
	ImgProdObserver {

	// image object
	private ImageInfo imageInfo = null;

	// annotation setting before loading the image; restored afterwards
	private boolean wasAnnotationsAllowed;

	// image producer
	private EMemImageSource producer = null;

	// loading state, not used
	private boolean loaded = false;

	// loader thread, not used
	private Thread loaderThread = null;

	// construct image shape
	public ImageShape(double x, double y, double width, double height) {
		// The width and height arguments are ignored. A zero size lets setBounds later take the
		// image's own size.
		super(x, y, 0, 0);
	}

	// construct null image
	public ImageShape(Box box) {
		super(box);
	}

	// load URL
	private void loadUrl(URL url) {
		imageInfo = new ImageInfo();
		imageInfo.imgURL = url;
		imageInfo.imgName = url.toString();
		// remember and disable annotations while loading
		wasAnnotationsAllowed = ImageInfo.annotationsAllowed;
		// This is a static flag, so it affects every ImageInfo until it is restored.
		ImageInfo.annotationsAllowed = false;
		// get toolkit
		Toolkit toolkit = (new Panel()).getToolkit();
		try {

			// set asynchronous tools
			imageInfo.setAsynchronousTools(toolkit, this, false);

			// create image producer
			imageInfo.createImageProducer();

		// report any failure
		} catch (Throwable ex) {
			reportError(ex.toString());
		}
	}

	// load image from a URL, a path relative to the document base or a file path
	public final void loadPath(String path) {

		// first try loading location as URL
		try {
			// Absolute URLs are tried first. Only a malformed URL falls through; load errors are
			// reported inside loadUrl instead.
			loadUrl(new URL(path));
			return;
		} catch (MalformedURLException ex) {
		}

		// second try prepending document base
		try {
			// The fallbacks catch any exception, for example when documentBase is null.
			loadUrl(new URL(ParamUtil.documentBase, path));
			return;
		} catch (Exception ex) {
		}

		// third try prepending the file: prefix
		try {
			loadUrl(new URL("file", "", path));
			return;
		} catch (Exception ex) {
			reportError(ex.toString());
		}
	}

	// carry out asynchronous tasks
	public final void imageProducerUpdate(ImageProducer producer,
		String errorMsg, ImageInfo imgInfo) {
		// report error and return?
		if (errorMsg != null && errorMsg.length() > 0) {
			reportError(errorMsg);
			return;
		}
		// image producer notified?
		if (producer != null) {

			// get image producer
			if (producer instanceof EMemImageSource) {
				// An EMemImageSource is used as it is; any other producer is copied first.
				this.producer = (EMemImageSource)producer;
			} else {
				this.producer = new EMemImageSource(producer, false);
				// wait for the image producer to finish
				try {
					// This blocks the calling thread, polling every 50 ms until the copy is
					// complete. An interrupt ends the wait early.
					while (!this.producer.isComplete()) {
						Thread.sleep(50);
					}
				} catch (InterruptedException ex) {
				}
			}

			// report error?
			if (this.producer.errorMsg != null && this.producer.errorMsg.
				length() > 0) {
				reportError(this.producer.errorMsg);
			}
		}

		// resume annotations
		ImageInfo.annotationsAllowed = wasAnnotationsAllowed;
	}

	// report error when loading image failed
	private void reportError(String message) {
		// The flag is restored here too, so a failed load does not leave annotations off.
		ImageInfo.annotationsAllowed = wasAnnotationsAllowed;
		int p = message.lastIndexOf("Exception: ");
		// Keep only the text after the last "Exception: ", dropping the exception class names.
		if (p >= 0) message = message.substring(p + "Exception: ".length());
		// find Java error message
		int p2 = message.indexOf(':');
		// If there is no colon, p2 is -1, so msg2 is the whole message and the first printed part
		// is empty.
		String msg2 = message.substring(p2 + 1);
		// write error message to System.err
		System.err.println(message.substring(0, message.length() -
			msg2.length()) + "\r\n" + msg2);
	}

	// paint the image
	public final void paint(Graphics g) {
		// no image?
		if (producer == null || producer.width == 0 && producer.height == 0) {
			return;
		}
		// turned image?
		Vec2 v = transform.deltaTransform(width, height);
		// The transform turns by quadrants (ShapeList.applyQuadrantRotation), judged from the signs
		// of the transformed size: x alone negative is 90 degrees, y alone 270, both 180.
		EMemImageSource producer2 = producer;
		if (v.x < 0 || v.y < 0) {
			if (v.x < 0 && v.y >= 0) {
				producer2 = producer.getRotated090();
			} else if (v.x >= 0 && v.y < 0) {
				producer2 = producer.getRotated270();
			} else {
				// The copy keeps rotate180 from changing the shared producer in place.
				producer2 = new EMemImageSource(producer, false);
				producer2.rotate180();
			}
		}
		// draw the image
		Rectangle bounds = getBounds();
		g.drawImage(new Panel().createImage(producer2), bounds.x,
			bounds.y, bounds.width, bounds.height, null);
	}

	// set the image size; a zero size takes the size of the image
	public final void setBounds(int x, int y, int width, int height) {
		// Only a size of 0 by 0 with a loaded image takes the image's own width and height.
		if (width == 0 && height == 0 && producer != null) {
			width = producer.width;
			height = producer.height;
		}
		super.setBounds(x, y, width, height);
	}

	// check whether a point lies within the image shape
	public final boolean containsPoint(Point pt) {
		if (getBounds().contains(pt)) return true;
		return false;
	}

	// get shape descriptor
	public final ShapeDescriptor getDescriptor() {
		ShapeDescriptor sd = super.getDescriptor();
		sd.kind = "IMAGE";
		// a shape never given a path keeps the empty details
		if (imageInfo != null)
			sd.details = imageInfo.imgName;
		return sd;
	}
}
