import static org.junit.Assert.*;

import ach.DemoLocal;
import ach.ImagePanel;
import ach.OkBox;
import ach.TestViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;

import org.junit.Test;

/** The start as a user makes it: the host opens the applet with its parameters. */
public class AppletHostTest {

	private static ImagePanel find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof ImagePanel)
				return (ImagePanel) child;
			if (child instanceof Container && find((Container) child) != null)
				return find((Container) child);
		}
		return null;
	}

	@Test(timeout = 60000)
	public void startShowsTheWindowAndTheErrorOfAMissingFileThenTheKeyHelp() throws Exception {
		TestViewer.start();
		if (OkBox.currentOkBox != null)
			OkBox.currentOkBox.cleanUp();
		AppletHost.main(new String[] {"fehlt.tif", "-FW"});
		Frame frame = null;
		for (Frame f : Frame.getFrames())
			if ("Bildbetrachter".equals(f.getTitle()) && f.isShowing())
				frame = f;
		assertNotNull("window", frame);
		TiffyApplet applet = (TiffyApplet) frame.getComponent(0);
		assertTrue(applet.isActive());
		ImagePanel panel = find(applet);
		assertNotNull("image panel", panel);
		assertEquals("Registrierung", OkBox.currentOkBox.getTitle());

		// the error of the missing file is shown once the user has closed the registration box
		OkBox.currentOkBox.cleanUp();
		java.lang.reflect.Field error = ImagePanel.class.getDeclaredField("errorMsg");
		error.setAccessible(true);
		while (error.get(panel) == null)
			Thread.sleep(100);
		assertTrue(((String) error.get(panel)).startsWith(DemoLocal.s_fileNotFoundOrError));
		assertEquals("toolbar and image area", 2, panel.getComponentCount());

		panel.showKeyHelp();
		assertEquals(DemoLocal.s_keyMap, OkBox.currentOkBox.getTitle());
		OkBox.currentOkBox.cleanUp();
		frame.dispose();
	}

	@Test(timeout = 30000)
	public void anImageHandedInAsAnEMemImageSourceIsShown() throws Exception {
		ImagePanel panel = TestViewer.panel(TestViewer.image(200, 100), "-F1");
		Component canvas = panel.getComponent(1);
		Point at = canvas.getLocationOnScreen();
		Robot robot = new Robot();
		Color left = null, right = null;
		for (int i = 0; i < 50 && !(Color.red.equals(left) && Color.blue.equals(right)); i++) {
			Thread.sleep(100);
			// the image is centred in the view at 1:1
			left = robot.getPixelColor(at.x + canvas.getWidth() / 2 - 50, at.y + canvas.getHeight() / 2);
			right = robot.getPixelColor(at.x + canvas.getWidth() / 2 + 50, at.y + canvas.getHeight() / 2);
		}
		assertEquals(Color.red, left);
		assertEquals(Color.blue, right);
	}
}
