package ach;

import static org.junit.Assert.*;

import app.file.ParamUtil;
import vectorGraphics.ColorPickerDialog;
import vectorGraphics.ShapeList;
import vectorGraphics.ShapePropsDialog;
import vectorGraphics.StampDialog;
import vectorGraphics.VectorShape;

import java.awt.*;
import java.awt.event.*;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

/** Annotations drawn, selected, moved, deleted, turned and set up through the panel's own canvas and buttons. */
public class AnnotationPanelTest {

	/** A panel with the annotation bar switched on by its button, the registration box closed. */
	static ImagePanel open() throws Exception {
		ImagePanel p = TestViewer.panel(TestViewer.image(200, 100), "");
		act(p, p.btnAnnotations);
		return p;
	}

	static void act(ImagePanel p, Component button) throws Exception {
		// The old AWT event goes through handleEvent on the event thread, as a button press does.
		EventQueue.invokeAndWait(() -> p.handleEvent(new Event(button, Event.ACTION_EVENT, null)));
		settle();
	}

	/** Lets the repaints asked for run, so the page's list has the canvas bounds. */
	static void settle() throws Exception {
		// The sleep lets the repaints be asked for; the empty invokeAndWait then returns only
		// after the events queued before it have run.
		Thread.sleep(400);
		EventQueue.invokeAndWait(() -> {});
	}

	static Component find(Container k, Class<?> type) {
		for (Component c : k.getComponents()) {
			if (type.isInstance(c))
				return c;
			Component r = c instanceof Container ? find((Container) c, type) : null;
			if (r != null)
				return r;
		}
		return null;
	}

	static void mouse(Component c, int id, int x, int y) throws Exception {
		// Only the drag carries the button-down mask, as a real drag does.
		int mods = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
		EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	static void drag(Component c, int x1, int y1, int x2, int y2) throws Exception {
		mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1);
		mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2);
		mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2);
		settle();
	}

	static Rectangle bounds(ShapeList l, int i) {
		return ((VectorShape) l.elementAt(i)).getBounds();
	}

	static Dialog shown(Class<?> type) throws Exception {
		// Polls for up to 10 seconds for a showing window of the given type.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return (Dialog) w;
		throw new AssertionError(type + " not shown");
	}

	/** Clicks the dialog's button with the given label or background, as the user does. */
	static void press(Dialog d, String label, Color background) throws Exception {
		Button b = button(d, label, background);
		// invokeLater rather than invokeAndWait, since the button may open a modal dialog that
		// would block the wait.
		EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
		settle();
	}

	static Button button(Container k, String label, Color background) {
		for (Component c : k.getComponents()) {
			// With no label, a button is matched by its background, as colour buttons have no
			// text.
			if (c instanceof Button && (label != null ? label.equals(((Button) c).getLabel()) : background.equals(c.getBackground())))
				return (Button) c;
			Button r = c instanceof Container ? button((Container) c, label, background) : null;
			if (r != null)
				return r;
		}
		return null;
	}

	@Test(timeout = 60000)
	public void drawSelectMoveDelete() throws Exception {
		ImagePanel p = open();
		Component canvas = find(p, ImgCanvas.class);
		act(p, p.btnRectangle);
		drag(canvas, 20, 80, 100, 120);
		ShapeList l = p.imgInfo.shapeLists[0];
		assertEquals(1, l.size());
		// Dragging from (20, 80) to (100, 120) gives a rectangle of 80 by 40.
		assertEquals(new Rectangle(20, 80, 80, 40), bounds(l, 0));
		// a click that draws nothing leaves no anchor for the next drag
		drag(canvas, 200, 50, 200, 50);
		drag(canvas, 150, 60, 190, 90);
		assertEquals(new Rectangle(150, 60, 40, 30), bounds(l, 1));

		// the pointer tags the shape under the mouse and moves it with the drag
		act(p, p.btnPointer);
		// The press lies inside the first shape, so the drag moves it by (10, 10).
		drag(canvas, 30, 90, 40, 100);
		assertEquals(new Rectangle(30, 90, 80, 40), bounds(l, 0));

		EventQueue.invokeAndWait(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, (char) 127)));
		// Delete removes the tagged shape, leaving one.
		assertEquals(1, l.size());
	}

	@Test(timeout = 60000)
	public void annotationsTurnWithTheImageAndAreDrawnOnTheTurnedPage() throws Exception {
		ImagePanel p = open();
		Component canvas = find(p, ImgCanvas.class);
		act(p, p.btnRectangle);
		drag(canvas, 20, 80, 100, 120);
		ShapeList l = p.imgInfo.shapeLists[0];
		Rectangle img = l.getBounds(); // where the unturned page lies on the canvas

		act(p, p.btnRot180);
		// Half a turn mirrors the shape about the page's centre: x becomes 2 * img.x + img.width -
		// (20 + 80), and y likewise from 80 + 40.
		assertEquals(new Rectangle(2 * img.x + img.width - 100, 2 * img.y + img.height - 120, 80, 40), bounds(l, 0));

		act(p, p.btnRot090);
		act(p, p.btnOval);
		drag(canvas, 300, 100, 340, 180);
		assertEquals(2, l.size());
		// A shape drawn on the turned page keeps the bounds it was drawn with.
		assertEquals(new Rectangle(300, 100, 40, 80), bounds(l, 1));
	}

	@Test(timeout = 60000)
	public void theSettingsOpenAgainAsLeftAfterTheirStampsAreDeleted() throws Exception {
		// on this page a font size of 17 came back from the dialog as 16.99..., shown as 16
		ImagePanel p = TestViewer.panel(TestViewer.image(400, 300), "");
		act(p, p.btnAnnotations);
		Vector<Throwable> errors = new Vector<>();
		// Exceptions thrown on the event thread, such as in the dialogs' handlers, are collected
		// and checked at the end; the finally block restores the default.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		try {
			// invokeLater, so that the modal settings dialog does not block the test thread.
			EventQueue.invokeLater(() -> p.handleEvent(new Event(p.btnShapeProps, Event.ACTION_EVENT, null)));
			Dialog settings = shown(ShapePropsDialog.class);
			String size = ((TextField) find(settings, TextField.class)).getText();
			// the second stamp is chosen in the last Choice, the stamps'
			EventQueue.invokeAndWait(() -> {
				Choice stamp = null;
				for (Component c : ((Container) settings.getComponent(0)).getComponents())
					stamp = c instanceof Choice ? (Choice) c : stamp;
				stamp.select(1);
			});
			press(settings, "...", null);
			Dialog stamps = shown(StampDialog.class);
			// after the first stamp is deleted, the next one is selected and Edit edits it
			press(stamps, Strings.deleteLabel, null);
			press(stamps, Strings.editLabel, null);
			assertEquals("DateTime", ((TextField) find(stamps, TextField.class)).getText());
			// Delete with nothing left does nothing
			press(stamps, Strings.deleteLabel, null);
			press(stamps, Strings.deleteLabel, null);
			// The OK label is padded with three spaces on each side, and press matches it exactly.
			press(stamps, "   " + Strings.okLabel + "   ", null);
			press(settings, Strings.OK, null);
			assertEquals(0, p.graphEd.getStamps().length);
			// the settings open again without stamps and with the font size as it was
			EventQueue.invokeLater(() -> p.handleEvent(new Event(p.btnShapeProps, Event.ACTION_EVENT, null)));
			Dialog again = shown(ShapePropsDialog.class);
			assertEquals(size, ((TextField) find(again, TextField.class)).getText());
			press(again, Strings.CANCEL, null);
			assertEquals(new Vector<>(), errors);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test(timeout = 60000)
	public void settingsChangeTheNextShapeAndAreKeptInThePreferences() throws Exception {
		ImagePanel p = open();
		EventQueue.invokeLater(() -> p.handleEvent(new Event(p.btnShapeProps, Event.ACTION_EVENT, null)));
		Dialog settings = shown(ShapePropsDialog.class);
		// The fill colour button is the one whose background is the current fill colour.
		press(settings, null, p.graphEd.currentShapeProps.getFillColor());
		// Green is chosen in the picker by its button's background.
		press(shown(ColorPickerDialog.class), null, Color.green);
		press(settings, Strings.OK, null);
		assertFalse(settings.isShowing());

		act(p, p.btnRectangle);
		drag(find(p, ImgCanvas.class), 20, 80, 100, 120);
		assertEquals(Color.green, ((VectorShape) p.imgInfo.shapeLists[0].elementAt(0)).getFillColor());

		// what cleanUp saves, a new panel loads
		Field f = ImagePanel.class.getDeclaredField("props");
		f.setAccessible(true);
		Hashtable props = (Hashtable) f.get(p);
		// Saves to where TestViewer.start() points, so that the next panel loads these properties.
		ParamUtil.saveProps(props, TestViewer.start());
		try {
			ImagePanel p2 = TestViewer.panel(TestViewer.image(20, 10), "");
			assertEquals(Color.green, p2.graphEd.currentShapeProps.getFillColor());
			assertEquals(p.graphEd.getStamps().length, p2.graphEd.getStamps().length);
		} finally {
			// The keys are removed and saved again, so later tests start from the default
			// settings.
			props.remove("SHAPEPROPS");
			props.remove("STAMPS");
			props.remove("CURRENTSTAMP");
			ParamUtil.saveProps(props, TestViewer.start());
		}
	}
}
