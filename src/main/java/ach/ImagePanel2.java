package ach;

import ach.image.EMemImageSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

/**
 * A panel showing a single image, optionally with a title and a subtitle
 * label around it.
 * 
 *
 */
public final class ImagePanel2 extends Panel implements ImageObserver, Runnable
{
	/** Quality passed to the image source */
	int quality = Image.SCALE_FAST;

	private Label titleLabel;
	private Label subtitleLabel;

	private Dimension size;

	ImageProducer source;
    Image image;

	private ImgComponentIntf canvas;

	private ImageObserver observer = null;

	/** Surrounds the image canvas when labels are shown */
	private BevelPanel bevel = null;
	/** Arranges the labels around the image */
	private Panel panel = new Panel( new BorderLayout() );
	/** Surrounds the labeled panel with a thin frame. */
	private BevelPanel outerBevel = new BevelPanel(2);

	/** Set once the loading of the source was aborted */
	private boolean aborted = false;


	/**
	 * Creates the panel. If a name or subtitle is given, they are shown as labels
	 * and the image area is reduced accordingly.
	 */
	public ImagePanel2(String name, String subTitle, Dimension size, ImageObserver observer) {
		super(new BorderLayout());
		if (name != null || subTitle != null) {
			setName(name);
			// With only a subtitle given, the title label stays empty.
			if (name == null)
				name = "";
			// The title shows only the last path segment, looking for a backslash first and a
			// slash after.
			int slash = name.lastIndexOf('\\');
			if (slash < 0) {
				slash = name.lastIndexOf('/');
			}
			if (slash < 0) {
				titleLabel = new Label(name);
			} else {
				titleLabel = new Label(name.substring(slash + 1));
			}
			titleLabel.setAlignment(Label.CENTER);
			titleLabel.setBackground(Color.lightGray);

			subtitleLabel = new Label(subTitle);
			subtitleLabel.setAlignment(Label.CENTER);
			subtitleLabel.setBackground(Color.lightGray);

			// A temporary packed Frame is needed so the labels report real minimum heights. It is
			// disposed once they are measured.
			Frame f = new Frame("");
			f.add(titleLabel);
			f.add(subtitleLabel);
			f.pack();
			int subTitleHeight = subtitleLabel.getMinimumSize().height;
			if (subTitle == null || subTitle.equals("")) {
				subTitleHeight = 0;
			}
			// The 8 px subtracted make room for the two bevel frames around the canvas.
			this.size = new Dimension(size.width - 8, size.height - titleLabel.getMinimumSize().height
						- subTitleHeight - 8);
			f.dispose();

			panel.add(titleLabel, BorderLayout.NORTH);
			if (subTitleHeight > 0) {
				panel.add(subtitleLabel, BorderLayout.SOUTH);
			}

		} else {
			this.size = size;
		}
		canvas = new ImgCanvas(this, this);
		canvas.setDoubleBuffering(false);
		canvas.resize(this.size);

		// This compares references: it is equal only when the no-label branch assigned the
		// caller's Dimension.
		if (this.size == size) {
			// no labels - no additional panels required
			add((Component) canvas, BorderLayout.CENTER);
			if (canvas instanceof ImgCanvas) {
				((ImgCanvas) canvas).clearBackground = true;
			} else {
				((ImgComponent) canvas).clearBackground = true;
			}
		} else {
			// labels present - surround the canvas with bevel panels
			bevel = new BevelPanel(1);
			bevel.add((Component) canvas);
			panel.add(bevel, BorderLayout.CENTER);
			outerBevel.add(panel);
			add(outerBevel, BorderLayout.CENTER);
		}
		validate();
		this.observer = observer;
	}

	/**
	 * aborts the loading of image data
	 */
	public final void abort() {
		if (source instanceof EMemImageSource) {
			// aborted guards against aborting the source twice.
			if (!aborted) {
				aborted = true;
				((EMemImageSource) source).abort();
			}
		}
	}

	/**
	 * Thread start point for creating the image source in the background.
	 */
	public final void run() {
		// run() wraps the previously set source, so source must be assigned before the thread
		// starts.
		source = new EMemImageSource(source, canvas, getToolkit(), quality);

		validate();
		postDoneEvent();
	}
	/** sends a DoneEvent into the ImagePanel's EventQueue. */
	private void postDoneEvent() {
		postEvent(new Event(this, 99997, null));
	}
	/**
	 * erzeugt eine Meldung
	 * @param emsg Die anzuzeigende Meldung, ggf. mit vorangestelltem Exception: ...
	 */
	public final void showError(String emsg) {
		// extrahiert die Fehlermeldung
		int pos;
		// Any text up to the last "Exception: " is dropped. The rest splits at its first ':' into
		// a heading line and the detail. Without a ':', the heading is empty.
		if ((pos = emsg.lastIndexOf("Exception: ")) >= 0) {
			emsg = emsg.substring(pos + "Exception: ".length());
		}
		String localErrorMsg = emsg.substring(emsg.indexOf(':') + 1);
		canvas.drawError(emsg.substring(0, emsg.length() - localErrorMsg.length()) + "\r\n"
				+ localErrorMsg);
		source = null;
	}
	/**
	 * Forwards the notification to the registered observer. Once loading has finished,
	 * the observer is released.
	 *
	 * @see java.awt.image.ImageObserver
	 *
	 * @param img the image that received the notification.
	 * @param flag information on the status of the loading
	 * @param arg1 forwarded to the observer.
	 * @param arg2 forwarded to the observer.
	 * @param arg3 forwarded to the observer.
	 * @param arg4 forwarded to the observer.
	 * @return the result of the inherited imageUpdate.
	 */
	public final boolean imageUpdate(Image img, int flag, int arg1, int arg2, int arg3, int arg4) {
		if (observer != null) {
			observer.imageUpdate(img, flag, arg1, arg2, arg3, arg4);
		}

		boolean rc = super.imageUpdate(img, flag, arg1, arg2, arg3, arg4);
		// Once a frame is complete or loading has ended, the observer is released, so it is
		// notified at most until then.
		if ((flag & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS
				| ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
			observer = null;
			if ((flag & (ImageObserver.ERROR | ImageObserver.ABORT)) == 0) {
				// only flush if loading finished without error
				image.flush();
			}
		}

		return rc;
	}
	/**
	 * Handles a DONE event by retrying and either displaying the image or showing
	 * an error.
	 */
	public final boolean handleEvent(Event evt) {
		// 99997 is the done event posted by run().
		if (evt.id == 99997) {
			EMemImageSource memSrc;
			if (source != null && source instanceof EMemImageSource) {
				memSrc = (EMemImageSource) source;
			} else {
				// null simulates ERROR
				imageUpdate(null, ImageObserver.ERROR, 0, 0, 0, 0);
				return true;
			}
			if (memSrc.errorMsg != null && memSrc.errorMsg.length() > 0) {
				if (!aborted) {
					memSrc.abort();
				}
				// report the error to the observer
				if (observer != null) {
					observer.imageUpdate(null, ImageObserver.ERROR, 0, 0, 0, 0);
					observer = null;
				}
				showError(memSrc.errorMsg);
			} else {
				if (!memSrc.isComplete()) {
					// timing protection if event was fired before all data received
					try {
						// This sleeps on the event thread, then reposts the event, polling every
						// 200 ms until the source is complete.
						Thread.sleep(200);
					} catch (InterruptedException ie) {
						// ignore exception
					}
					postDoneEvent();
				}
			}
			return true;
		}
		return super.handleEvent(evt);
	}

	public final void paint(Graphics g) {
		super.paint( g );
	}

	/**
	 * Repaints without clearing the background first.
	 * @param g The graphics context to draw on
	 */
	public final void update(Graphics g)  {
		// Skipping the default clear avoids flicker.
		paint(g);
	}
}
