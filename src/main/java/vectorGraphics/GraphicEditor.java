package vectorGraphics;

import ach.OkBox;
import ach.Strings;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.util.Date;

/**
 * A GraphicEditor object is responsible for implementing the logic of
 * interactive editing of a ShapeList.
 *
 */

public class GraphicEditor {
	public static final int DISABLED = 0;
	public static final int POINTERMODE = 1;
	public static final int RECTANGLEMODE = 2;
	public static final int OVALMODE = 3;
	public static final int POLYGONMODE = 4;
	public static final int MEMOMODE = 5;
	public static final int TEXTMODE = 6;
	public static final int STAMPMODE = 7;

	private int mode = DISABLED;

	private ShapeList shapeList = null;
	private Stamp[] stamps;

	private Point lastPoint = new Point(0, 0);

	/**
	 * Starts true; mouse down clears it, and only a polygon drag or a multi-click sets it, which
	 * lets mouse up tell a polygon click from a finished stroke.
	 */
	private boolean dragged = true;

	public ShapeProps currentShapeProps = new ShapeProps(Color.yellow, Color.red, Color.blue, false, new Font("SansSerif", Font.PLAIN, 24), 0.04);

	public VectorShape currentShape;

	public int currentStampIdx;

	private Frame frame;

	public GraphicEditor(Frame c) {
		frame = c;
	}

	/** Sets the current ShapeList */
	public void setShapeList(ShapeList s) {
		shapeList = s;
	}

	/** returns the current ShapeList */
	public ShapeList getShapeList() {
		return shapeList;
	}

	public void setStamps(Stamp[] s) {
		stamps = s;
	}

	public Stamp[] getStamps() {
		return stamps;
	}

	/** Sets the current mode.  Possible modes are:
	    DISABLED      no editing allowed
	    POINTERMODE   select and move
	    RECTANGLEMODE
	    OVALMODE
	    POLYGONMODE
	    MEMOMODE
	    TEXTMODE
	    STAMPMODE
	  */
	public void setMode(int m, Graphics g) {
		mode = m;
		if (shapeList == null) {
			shapeList = new ShapeList();
		} else if (m >= RECTANGLEMODE) {
			shapeList.setTaggedAll(false, g);
		}
	}

	public int getMode() {
		return mode;
	}

	/** Displays a dialog to adjust properties for new and/or tagged shape(s)
	    for the selected editing mode. */
	public void requestShapeProps() {
		// Derive the dialog's font size from the current font size in shape list coordinates,
		// rounded, as a size taken back from the dialog may come out a hair below whole.
		Vec2 boxSize = shapeList.affine.deltaTransform(0, currentShapeProps.fontSize);
		currentShapeProps.font = new Font(currentShapeProps.font.getName(), currentShapeProps.font.getStyle(),
				(int) Math.round(Math.sqrt(boxSize.x * boxSize.x + boxSize.y * boxSize.y)));

		ShapePropsDialog dialog = new ShapePropsDialog(frame, Strings.SETTINGS_TITLE, true, currentShapeProps, stamps, currentStampIdx);
		dialog.show();

		ShapeProps newShapeProperties = dialog.getProps();
		if (newShapeProperties != null) {
			if (newShapeProperties.fontSize == 0) {
				Vec2 p = shapeList.affine.createInverse().deltaTransform(0, newShapeProperties.font.getSize());
				newShapeProperties.fontSize = Math.sqrt(p.x * p.x + p.y * p.y);
			}
			currentShapeProps = newShapeProperties;
			stamps = dialog.getStamps();
			currentStampIdx = dialog.getStampIndex();
		}
	}

	public VectorShape tagShape(int xp, int yp, boolean extend, Graphics g) {
		VectorShape shape;
		if (!extend) {
			shapeList.setTaggedAll(false, g);
		}
		if ((shape = shapeList.findContainingShape(new Point(xp, yp))) != null) {
			// Toggles the tag. The handles are drawn on each change, presumably in XOR, so drawing
			// them again erases them.
			boolean tagged = !shape.tagged;
			if (shape.tagged != tagged) {
				shape.drawHandles(g);
			}
			shape.tagged = tagged;
		}
		return shape;
	}

	/** Handles mouse down events in the current editing mode: if (xp, yp) corresponds
	    to a shape (in pointer mode), the shape is tagged (selected); in drawing
	    modes, a new temporary shape is started (for polygon mode, a vertex is
	    added and the polygon is drawn). */
	public boolean handleMouseDown(int xp, int yp, int modifiers, int clickCount, Graphics g) {
		boolean modificationFlag = false;
		dragged = false;
		if (shapeList == null) {
			shapeList = new ShapeList();
		}
		if (currentShape == null) {
			lastPoint.setLocation(xp, yp);
		} else {
			// A double click while a shape is in progress, as in finishing a polygon, only marks
			// it dragged so mouse up finalizes it.
			if (clickCount > 1) {
				dragged = true;
				return true;
			}
		}
		switch (mode) {
			case POINTERMODE: {
				modificationFlag = tagShape(xp, yp, (modifiers & (Event.SHIFT_MASK | Event.CTRL_MASK)) != 0, g) != null;
			}
			break;
			case RECTANGLEMODE: {
				currentShape = new RectangleShape(xp, yp, 0.0, 0.0);
				break;
			}
			case OVALMODE: {
				currentShape = new OvalShape(xp, yp, 0.0, 0.0);
				break;
			}
			case POLYGONMODE: {
				if (currentShape == null) {
					PathBuffer points = new PathBuffer();
					currentShape = new PolygonShape(points);
				} else {
					// Erases the rubber-band polygon before adding the vertex, then draws it
					// again.
					currentShape.paint(g);
				}
				((PolygonShape)currentShape).addPoint(xp, yp);
				currentShape.paint(g);
				break;
			}
			case MEMOMODE: {
				currentShape = new TextShape(xp, yp, 0.0, 0.0);
				currentShape.font = currentShapeProps.font;
				currentShape.fontSize = currentShapeProps.fontSize;
				break;
			}
			case TEXTMODE: {
				currentShape = new TextShape2(xp, yp, "", currentShapeProps.font, currentShapeProps.fontSize);
				break;
			}
			case STAMPMODE: {
				// Needs stamps set and currentStampIdx in range, otherwise this throws.
				if (stamps[currentStampIdx].stampType == Stamp.IMAGE) {
					currentShape = new ImageShape(xp, yp, 0.0, 0.0);
				} else {
					currentShape = new TextShape2(xp, yp, "", currentShapeProps.font, currentShapeProps.fontSize);
				}
				break;
			}
		}
		if (!modificationFlag && (currentShape != null)) {
			if (currentShape instanceof ImageShape) {
				try {
					((ImageShape)currentShape).loadPath(stamps[currentStampIdx].stampValue);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				currentShape.setFillColor(currentShapeProps.getFillColor());
				currentShape.setOutlineColor(currentShapeProps.getOutlineColor());
				if ((mode == TEXTMODE) || (mode == MEMOMODE) || (mode == STAMPMODE)) {
					currentShape.setTextColor(currentShapeProps.getTextColor());
				}
			}
			// In-progress shapes are drawn in XOR so each repaint erases the previous one; the
			// user's XOR setting is applied at mouse up.
			currentShape.setXORMode(true);
			modificationFlag = true;
		}
		return modificationFlag;
	}

	/** Called for mouse-drag events in the current editing mode: redraws the
	    current selected, or rubberbanded shape. Does nothing when in disabled
	    mode or when the meta modifier is set. */
	public boolean handleMouseDrag(int xp1, int yp1, int xp2, int yp2, int modifiers, Graphics g) {
		if ((modifiers & Event.META_MASK) != 0) {
			return false;
		}
		boolean modificationFlag = false;
		int deltaX = xp2 - xp1;
		int deltaY = yp2 - yp1;

		if (mode == POINTERMODE) {
			if (shapeList.taggedCount() > 0) {
				ShapeList modifiedShapes = shapeList.getTaggedShapes();
				// Erase, move, then redraw in XOR, so the selection moves without repainting the
				// whole list.
				modifiedShapes.drawAllXORmode(g);
				modifiedShapes.moveRelAll(deltaX, deltaY);
				shapeList.incModCount();
				modifiedShapes.drawAllXORmode(g);
				modificationFlag = true;
			}
		} else if (mode >= RECTANGLEMODE) {
			if ((deltaX != 0) || (deltaY != 0)) {
				currentShape.paint(g);
				if (mode == POLYGONMODE) {
					((PolygonShape) currentShape).addPoint(xp2, yp2);
					dragged = true;
				} else {
					currentShape.setRect(lastPoint.x, lastPoint.y, xp2 - lastPoint.x, yp2 - lastPoint.y);
				}
				currentShape.paint(g);
			}
			modificationFlag = true;
		}
		return modificationFlag;
	}

	/** Called for mouse up events. When (in shape-drawing mode), finalizes the
	    rubberbanded shape and adds it as a standard shape to the ShapeList.
	    In polygon mode, a polygon released near its starting point is closed there.
	  */
	public boolean handleMouseUp(int xp, int yp, int modifiers, Graphics g) {
		boolean modificationFlag = false;
		// An unmoved release finalizes only text and stamp shapes; the others would have zero
		// size.
		if ((!lastPoint.equals(new Point(xp, yp)) || ((mode == TEXTMODE) || (mode == STAMPMODE)))) {
			if (mode == POINTERMODE) {
				modificationFlag = shapeList.taggedCount() > 0;
			} else if ((mode == POLYGONMODE) && !dragged) {
				modificationFlag = false;
			} else if (mode >= RECTANGLEMODE) {
				if (mode == POLYGONMODE) {
					int dx;
					int dy;
					// Squared distance of at most 50, about 7 pixels, from the first point closes
					// the polygon by replacing the last vertex with the start.
					if (((dx = lastPoint.x - xp) * dx + (dy = lastPoint.y - yp) * dy) <= 50) {
						PathBuffer p;
						if ((p = ((PolygonShape) currentShape).points).count > 0) {
							--p.count;
						}
						((PolygonShape)currentShape).addPoint(lastPoint.x, lastPoint.y);
					}
				}
				currentShape.setXORMode(currentShapeProps.getXORMode());
				if ((mode == MEMOMODE) || (mode == TEXTMODE)) {
					OkBox okbox = new OkBox(frame, "Text", "", Short.MAX_VALUE);
					okbox.show();
					String text = okbox.getInput();
					if (mode == MEMOMODE) {
						((TextShape)currentShape).text = text;
					} else {
						((TextShape2)currentShape).text = text;
					}
				}
				if ((mode == STAMPMODE) && (currentShape instanceof TextShape2)) {
					String text = stamps[currentStampIdx].stampValue;
					Date currentTime = new Date();
					DateFormat formatter;
					int i;
					formatter = DateFormat.getDateInstance (DateFormat.MEDIUM);
					// Each "%DATE" and "%TIME" marker (5 characters) is replaced with the current
					// medium-format date or time.
					while ((i = text.indexOf("%DATE")) >= 0) {
						text = text.substring (0, i) + formatter.format(currentTime) + text.substring(i+5);
					}
					formatter = DateFormat.getTimeInstance(DateFormat.MEDIUM);
					while ((i = text.indexOf("%TIME")) >= 0) {
						text = text.substring (0, i) + formatter.format(currentTime) + text.substring(i+5);
					}
					((TextShape2)currentShape).text = text;
				}
				Rectangle bounds = currentShape.getBounds();
				// Sets the shape's transform to the list's (with its orientation) before setBounds, so
				// the screen rectangle saved earlier is applied in the list's coordinate frame.
				currentShape.transform = shapeList.getAffineTransform();
				currentShape.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
				shapeList.addElement(currentShape);
				currentShape = null;
				modificationFlag = true;
			}
		} else if (mode != POLYGONMODE) {
			// an unmoved click draws no shape, so the next press starts anew
			currentShape = null;
		}
		return modificationFlag;
	}
}
