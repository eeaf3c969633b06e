package ach;

import ach.image.EMemImageSource;
import app.file.ParamUtil;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.io.File;
import java.nio.file.Files;

/**
 * Starts tests the way the program starts: the applet in its host (code base set), preferences
 * loaded in a home folder of the test's own before anything asks for the registration, so its
 * dialog opens once and non-modal. Images are handed in as an EMemImageSource, behind the check.
 */
public class TestViewer {

	private static Applet applet;
	private static Frame frame;

	/** The hosted applet, started once per test run. */
	public static synchronized Applet start() throws Exception {
		// Synchronized so that tests calling at once build a single applet.
		if (applet == null) {
			// Must come before loadProps, so that preferences are read and written in a fresh
			// folder, not the real home.
			System.setProperty("user.home", Files.createTempDirectory("home").toString());
			// Looked up by name, since classes of the unnamed package cannot be imported here.
			applet = (Applet) Class.forName("TiffyApplet").getDeclaredConstructor().newInstance();
			Class.forName("AppletHost").getConstructor(Applet.class, String.class, String.class)
					.newInstance(applet, "", "");
			ParamUtil.retrieveCodeBase(applet);
			ParamUtil.loadProps(applet);
		}
		return applet;
	}

	/** A w x h image, red left half and blue right half, with a black pixel at (1, 1). */
	public static Image image(int w, int h) throws Exception {
		start();
		int[] pixels = new int[w * h];
		// i % w is the column; for w = 40, columns 0 to 19 are red and 20 to 39 blue.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = i % w < w / 2 ? 0xffff0000 : 0xff0000ff;
		// Row 1, column 1; this needs w and h of at least 2.
		pixels[w + 1] = 0xff000000;
		return Toolkit.getDefaultToolkit().createImage(
				new EMemImageSource(w, h, ColorModel.getRGBdefault(), pixels, 0, w, 96, 96));
	}

	/** An ImagePanel showing the image inside the hosted applet's window, laid out and painted. */
	public static ImagePanel panel(Image img, String options) throws Exception {
		start();
		// OK on the registration dialog, before and after the panel's own loading of the
		// preferences opens it again
		if (OkBox.currentOkBox != null)
			OkBox.currentOkBox.cleanUp();
		ImagePanel panel = new ImagePanel(applet, img, options, true);
		if (OkBox.currentOkBox != null)
			OkBox.currentOkBox.cleanUp();
		// The applet is shared, so the previous test's panel is removed first.
		applet.removeAll();
		applet.setLayout(new BorderLayout());
		applet.add("Center", panel);
		if (frame == null) {
			frame = new Frame();
			frame.add(applet);
			frame.setSize(640, 480);
		}
		frame.validate();
		frame.setVisible(true);
		// the panel is covered by its children, so the window system does not ask it to paint
		panel.repaint();
		Thread.sleep(500);
		return panel;
	}

	/** A file of the test's own that is deleted when the run ends. */
	public static File tempFile(String suffix) throws Exception {
		File f = File.createTempFile("test", suffix);
		f.deleteOnExit();
		return f;
	}
}
