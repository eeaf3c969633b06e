/*
 * Shows a scaled-down preview of an EMemImageSource in a fixed-size dialog and outlines, in XOR
 * mode, the region of the source that a Scrollable is showing. The preview is fitted and centred
 * inside desiredSize, so every mouse point is shifted by the insets and the centring offset and
 * then scaled into source coordinates. Dragging inside the outline moves it, and releasing inside
 * it tells the Scrollable to scroll to the outline's origin. setViewRect must have been called
 * before mouse events arrive, since the mouse handlers read viewRect.
 */
package ach;

import ach.image.EMemImageSource;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;

public class NavDialog extends Dialog implements MouseListener, MouseMotionListener, WindowListener {
	private Frame owner; 
	private ImgComponent preview;
	private ImageProducer producer;
	private Dimension displaySize, sourceSize, maxSize;
	private Rectangle viewRect;
	private Point lastPoint;
	private Scrollable scrollTarget;

	public NavDialog(Frame parent, Scrollable scroller, EMemImageSource source, Dimension desiredSize) {
		super(parent, "Navigation");
		viewRect = null;
		owner = parent;
		scrollTarget = scroller;

		// The dialog is shown before it is sized because AWT reports real insets only once the
		// window has a peer; any exception while laying it out is printed and construction goes
		// on.
		try {
			int width = desiredSize.width, height = desiredSize.height;
			setResizable(false);
			addWindowListener(this);
			addMouseListener(this);
			addMouseMotionListener(this);
			show();
			resize(insets().left + insets().right + width,
			insets().top + insets().bottom + height);

			add(preview = new ImgComponent(this));
			preview.resize(width, height);
			pack();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		sourceSize = new Dimension(source.width, source.height);
		maxSize = desiredSize;
		displaySize = calcFitInDim(desiredSize, sourceSize);
		producer = source.extractMemImgRegion(0, 0, source.width, source.height, displaySize.width, displaySize.height);
		preview.fitInImage(createImage(producer), displaySize, Image.SCALE_FAST);
	}

	/**
	 * Keeps the source aspect ratio using integer division: bounds 200x150 with source 800x400
	 * gives 200x100, while source 400x800 gives height 400, which is too tall, so the result is
	 * 75x150. A source width of zero throws ArithmeticException.
	 */
	public static Dimension calcFitInDim(Dimension bounds, Dimension source) {
		int height, width = bounds.width;
		if((height = width * source.height / source.width) > bounds.height)
			width = (height = bounds.height) * source.width / source.height;
		return new Dimension(width, height);
	}

	/**
	 * Changes the passed point in place. For example, with maxSize 200x150, displaySize 200x100
	 * and a top inset of 20, y is reduced by 20 + 25 before it is scaled.
	 */
	private Point toSourcePoint(Point displayPoint) {
		displayPoint.x -= insets().left + (maxSize.width - displaySize.width) / 2;
		displayPoint.y -= insets().top + (maxSize.height - displaySize.height) / 2;
		return new Point(displayPoint.x * sourceSize.width / displaySize.width, displayPoint.y * sourceSize.height / displaySize.height);
	}

	public void setViewRect(Rectangle region) {
		Graphics g = getGraphics();
		// Drawing in XOR mode a second time erases the old outline.
		if(viewRect != null) drawViewRect(g);
		Rectangle dimCheckRect = new Rectangle(new Point(), sourceSize);
		// A region is accepted only if it lies wholly inside the source; otherwise the old outline
		// is drawn again.
		if(dimCheckRect.intersection(region).equals(region)) viewRect = region;
		drawViewRect(g);
		g.dispose();
	}

	private void drawViewRect(Graphics g) {
		g.setColor(Color.black);
		g.setXORMode(Color.white);
		int displayLeft = viewRect.x * displaySize.width / sourceSize.width,
		displayTop = viewRect.y * displaySize.height / sourceSize.height,
		displayWidth = viewRect.width * displaySize.width / sourceSize.width,
		displayHeight = viewRect.height * displaySize.height / sourceSize.height;
		g.drawRect(displayLeft + ((maxSize.width - displaySize.width) / 2 + insets().left), displayTop + ((maxSize.height - displaySize.height) / 2 + insets().top), displayWidth, displayHeight);
		// Bring the dialog to the front while the owner frame is hidden.
		if(!owner.isVisible()) toFront();
	}

	public void paint(Graphics g) {
		super.paint(g);
		if(viewRect != null) drawViewRect(g);
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void mouseClicked(MouseEvent event) {
	}

	public void mousePressed(MouseEvent event) {
	}

	public void mouseReleased(MouseEvent event) {
		Point point = toSourcePoint(event.getPoint());
		// The scroll uses the outline's origin, not the release point.
		if(viewRect.contains(point)) scrollTarget.scrollAbs(viewRect.x, viewRect.y);
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	public void mouseMoved(MouseEvent event) {
		int newCursor, currentCursor = getCursor().getType();
		Point point = toSourcePoint(event.getPoint());
		if(viewRect.contains(point)) newCursor = Cursor.MOVE_CURSOR;
		else newCursor = Cursor.DEFAULT_CURSOR;
		if(newCursor != currentCursor) setCursor(new Cursor(newCursor));
		// Sets the starting point for the next drag's offset.
		lastPoint = point;
	}

	public void mouseDragged(MouseEvent event) {
		Point point = toSourcePoint(event.getPoint());
		if(viewRect.contains(point)) {
			Rectangle newRegion = new Rectangle(viewRect);
			// The drag moves the rectangle by the change in source coordinates since the last move
			// event or the last drag that moved it.
			newRegion.translate(point.x - lastPoint.x, point.y - lastPoint.y);
			setViewRect(newRegion);
			// The identity test succeeds only when setViewRect accepted the region, so after a
			// rejected move the old point is kept and later drags add up the movement.
			if(viewRect == newRegion) lastPoint = point;
		}
	}

	public void windowActivated(WindowEvent event) {
	}

	public void windowClosed(WindowEvent event) {
	}

	public void windowClosing(WindowEvent event) {
		dispose();
	}

	public void windowDeactivated(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowOpened(WindowEvent event) {
	}
}
