package ach;

import ach.image.EMemImageSource;
import app.file.FileIo;
import app.file.ParamUtil;
import app.file.pr;
import vectorGraphics.ShapeList;
import vectorGraphics.ShapeProps;
import vectorGraphics.Stamp;
import vectorGraphics.Vec2;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 8, 9, 13, 14 and 15: transforms, saving a copy, preferences, toolbar options, gauge. */
public class ViewerTransformTest {

	@BeforeClass
	public static void awtFileDialog() {
		// the AWT file dialog takes a name set by the test; the GTK one only a name typed in
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
	}

	static ImagePanel panel(Image img, String options) throws Exception {
		ImagePanel p = TestViewer.panel(img, options);
		if (OkBox.currentOkBox != null) // else the panel only shows the dialog again
			OkBox.currentOkBox.cleanUp();
		return p;
	}

	static void click(Component button) {
		button.postEvent(new Event(button, Event.ACTION_EVENT, Boolean.FALSE));
	}

	static int px(ImagePanel p, int x, int y) {
		EMemImageSource s = p.imgSrc;
		// Pixel (x, y) of the shown source: the offset plus y rows of pixelscan, plus x.
		return s.intPixels[s.pixeloffset + y * s.pixelscan + x];
	}

	@Test(timeout = 60000)
	public void buttonsAndKeysTransformTheImageAndTurnTheAnnotations() throws Exception {
		ImagePanel p = panel(TestViewer.image(6, 4), "");
		ShapeList list = new ShapeList();
		p.imgInfo.shapeLists = new ShapeList[] {list};
		// Turned clockwise, 6 x 4 becomes 4 x 6, and the black pixel at (1, 1) moves to (4 - 1 -
		// 1, 1) = (2, 1).
		click(p.btnRot090);
		assertEquals(4, p.imgSrc.width);
		assertEquals(0xff000000, px(p, 2, 1));
		Vec2 corner = list.getOrientationTransform().transformPoint(0, 0);
		assertEquals(1.0, corner.x, 1e-9); // the top left corner now lies top right
		assertEquals(0.0, corner.y, 1e-9);
		// Turning by 270 puts it back at (1, 1).
		click(p.btnRot270);
		assertEquals(0xff000000, px(p, 1, 1));
		assertEquals(0.0, list.getOrientationTransform().transformPoint(0, 0).x, 1e-9);
		// Half a turn takes (1, 1) to (6 - 1 - 1, 4 - 1 - 1) = (4, 2). The mirror then gives (1,
		// 2) and the flip (1, 1).
		click(p.btnRot180);
		assertEquals(0xff000000, px(p, 4, 2));
		click(p.btnMirror);
		assertEquals(0xff000000, px(p, 1, 2));
		click(p.btnFlip);
		assertEquals(0xff000000, px(p, 1, 1));
		p.postEvent(new Event(p, 0, Event.KEY_PRESS, 0, 0, 'i', 0));
		assertEquals(0xff00ffff, px(p, 0, 0)); // red turns cyan and stays opaque
		p.postEvent(new Event(p, 0, Event.KEY_PRESS, 0, 0, '#', 0));
		// The key and the button switch the same setting back and forth.
		assertEquals(Color.gray, p.btnScaleSmooth.getBackground());
		click(p.btnScaleSmooth);
		assertEquals(Color.lightGray, p.btnScaleSmooth.getBackground());
	}

	@Test(timeout = 60000)
	public void optionsTurnAndInvertEveryPageAndKeepThePageCount() throws Exception {
		Image img = TestViewer.image(6, 4);
		((EMemImageSource) img.getSource()).numPages = 3;
		((EMemImageSource) img.getSource()).page = 2;
		ImagePanel p = panel(img, "-i -r1 -smooth");
		assertEquals(4, p.imgSrc.width);
		// -r1 turns once, as the button does, and -i makes the black pixel white.
		assertEquals(0xffffffff, px(p, 2, 1));
		assertEquals(0xff00ffff, px(p, 0, 0));
		assertEquals(2, p.imgInfo.page);
		assertEquals(3, p.imgInfo.numPages);
		assertTrue(p.btnScaleSmooth.getToggleState());
	}

	@Test(timeout = 60000)
	public void saveButtonCopiesTheFileToTheNameChosen() throws Exception {
		ImagePanel p = panel(TestViewer.image(8, 8), "-SAVE");
		File src = TestViewer.tempFile(".tif"), dst = TestViewer.tempFile(".tif");
		// The bytes start like a little-endian TIFF header; the copy is only compared byte for
		// byte.
		Files.write(src.toPath(), new byte[] {'I', 'I', 42, 0, 1, 2, 3});
		// Removed, so only the save can create it.
		dst.delete();
		p.imgInfo.imgURL = src.toURI().toURL();
		p.imgInfo.imgName = src.getPath();
		assertTrue(p.btnSave.isEnabled());
		// Clicked from another thread, since the file dialog is modal and blocks the click until
		// it closes.
		Thread t = new Thread(() -> click(p.btnSave));
		t.start();
		FileDialog fd = null;
		while (fd == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof FileDialog && w.isShowing())
					fd = (FileDialog) w;
		}
		assertEquals(FileDialog.SAVE, fd.getMode());
		// The dialog offers the source's own name.
		assertEquals(src.getName(), fd.getFile());
		fd.setDirectory(dst.getParent() + File.separator);
		fd.setFile(dst.getName());
		// Hiding the dialog ends the save with the name set here.
		fd.setVisible(false);
		t.join(10000);
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));
	}

	@Test(timeout = 60000)
	public void preferencesSurviveARestart() throws Exception {
		Object applet = TestViewer.start();
		Hashtable props = new Hashtable();
		props.put("STAMPS", new Stamp[] {new Stamp("A", Stamp.TEXT, "a"), new Stamp("Geprueft", Stamp.TEXT, "%DATE")});
		// Index 1 is the second stamp, which is checked below.
		props.put("CURRENTSTAMP", 1);
		props.put("SHAPEPROPS", new ShapeProps(Color.green, Color.black, Color.white, true, new Font("Serif", Font.BOLD, 9), 0.1));
		props.put("RESOLUTION", "150 dpi");
		props.put("LASTBOUNDS", new Rectangle(10, 20, 300, 200));
		props.put(pr.s_UserName, "Name");
		// Under the temporary home set by TestViewer.start.
		File prp = new File(System.getProperty("user.home"), ".Tiffy/Tiffy.prp");
		try {
			ParamUtil.saveProps(props, applet);
			assertTrue(prp.isFile());
			assertEquals("Name", props.get(pr.s_UserName)); // kept in the table, not in the file
			Hashtable back = ParamUtil.loadProps(applet);
			assertNull(back.get(pr.s_UserName));
			assertEquals(new Rectangle(10, 20, 300, 200), back.get("LASTBOUNDS"));
			assertEquals("150 dpi", back.get("RESOLUTION"));
			ImagePanel p = panel(TestViewer.image(8, 8), "");
			assertEquals("Geprueft", p.graphEd.getStamps()[p.graphEd.currentStampIdx].stampName);
			assertEquals(Color.black, p.graphEd.currentShapeProps.getOutlineColor());
		} finally {
			// Removed so that later tests start without these preferences.
			prp.delete();
		}
	}

	@Test(timeout = 60000)
	public void toolbarFollowsTheOptions() throws Exception {
		Image img = TestViewer.image(8, 8);
		((EMemImageSource) img.getSource()).numPages = 2;
		try {
			ImagePanel p = panel(img, "-BUTTONS0110 -NOGAUGE -NOTHUMBNAILS");
			assertFalse(p.btnSave.isVisible());
			assertFalse(p.btnSave.isEnabled()); // no -SAVE
			assertTrue(p.btnPrintView.isVisible());
			assertFalse(p.buttonPanel.getComponent(3).isVisible());
			assertTrue(p.btnHelp.isVisible()); // beyond the mask
			for (Component c : p.getComponents())
				assertFalse(c instanceof CatalogPanel);
			Gauge g = new Gauge("", "");
			assertFalse(g.isShowing());
			g.dispose();
		} finally {
			// A static setting, restored so that later tests see their gauges.
			Gauge.visible = true;
		}
	}

	@Test(timeout = 60000)
	public void cancelOnTheGaugeStopsATransferWithItsMessage() throws Exception {
		TestViewer.start();
		// The stream never ends, so only the cancel stops the read.
		InputStream endless = new InputStream() {
			public int read() {
				return 0;
			}
		};
		Throwable[] result = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				FileIo.readStream(endless, true, 1 << 30);
			} catch (Throwable e) {
				result[0] = e;
			}
		});
		t.start();
		Gauge g = null;
		while (g == null) {
			Thread.sleep(100);
			// Waits until the gauge shows with its cancel button.
			for (Frame f : Frame.getFrames())
				if (f instanceof Gauge && f.isShowing() && ((Gauge) f).buttonPanel.getComponentCount() > 0)
					g = (Gauge) f;
		}
		Button cancel = (Button) g.buttonPanel.getComponent(0);
		// Posted to the system queue, so it is handled on the event thread as a click is.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new ActionEvent(cancel, ActionEvent.ACTION_PERFORMED, cancel.getLabel())); // as a click does
		t.join(10000);
		assertTrue(result[0] instanceof IOException);
		assertEquals("Transfer " + Strings.cancelledText, result[0].getMessage());
		// Cancel also disposes the gauge.
		assertFalse(g.isDisplayable());
		g.setValue(g.getValue() + 1); // a worker's update after the dispose draws nothing
	}
}
