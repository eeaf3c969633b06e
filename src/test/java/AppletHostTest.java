import static org.junit.Assert.*;

import ach.DemoLocal;
import ach.GcTimer;
import ach.ImagePanel;
import ach.OkBox;
import ach.TestViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** The start as a user makes it: the host opens the applet with its parameters. */
public class AppletHostTest {

	private static <T extends Component> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test(timeout = 60000)
	public void startShowsTheWindowAndTheErrorOfAMissingFileThenTheKeyHelp() throws Exception {
		TestViewer.start();
		// A box left over from an earlier test is closed, so the title check below sees the box
		// this start opens.
		if (OkBox.currentOkBox != null)
			OkBox.currentOkBox.cleanUp();
		// The file does not exist, so the load must end in the error.
		AppletHost.main(new String[] {"fehlt.tif", "-FW"});
		Frame frame = null;
		// If several showing frames have this title, the last one is taken.
		for (Frame f : Frame.getFrames())
			if ("Bildbetrachter".equals(f.getTitle()) && f.isShowing())
				frame = f;
		assertNotNull("window", frame);
		TiffyApplet applet = (TiffyApplet) frame.getComponent(0);
		assertTrue(applet.isActive());
		ImagePanel panel = find(applet, ImagePanel.class);
		assertNotNull("image panel", panel);
		assertEquals("Registrierung", OkBox.currentOkBox.getTitle());

		// the error of the missing file is shown once the user has closed the registration box
		OkBox.currentOkBox.cleanUp();
		// The private field is polled until the failed load sets it; the test's timeout bounds the
		// wait.
		java.lang.reflect.Field error = ImagePanel.class.getDeclaredField("errorMsg");
		error.setAccessible(true);
		while (error.get(panel) == null)
			Thread.sleep(100);
		assertTrue(((String) error.get(panel)).startsWith(DemoLocal.s_fileNotFoundOrError));
		// and drawn in the image area, however early the load ended
		Component canvas = panel.getComponent(1);
		Point at = canvas.getLocationOnScreen();
		Robot robot = new Robot();
		boolean drawn = false;
		// Polls for up to 5 seconds for any black pixel in the canvas's top-left 200 by 20 area.
		for (int i = 0; i < 50 && !drawn; i++) {
			Thread.sleep(100);
			BufferedImage shot = robot.createScreenCapture(new Rectangle(at.x, at.y, 200, 20));
			for (int x = 0; x < 200 && !drawn; x++)
				for (int y = 0; y < 20 && !drawn; y++)
					drawn = (shot.getRGB(x, y) & 0xffffff) == 0;
		}
		assertTrue("error text on the canvas", drawn);
		assertEquals("toolbar and image area", 2, panel.getComponentCount());

		panel.showKeyHelp();
		OkBox help = OkBox.currentOkBox;
		assertEquals(DemoLocal.s_keyMap, help.getTitle());
		// the help names the key that closes it, and that key does
		assertTrue(find(help, TextArea.class).getText().contains("Enter: Dialog schließen"));
		// Enter is sent straight to the dialog as a key press.
		help.dispatchEvent(new KeyEvent(help, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertFalse(help.isShowing());

		// the browser stops the applet when the user leaves the page and starts it on the return
		applet.stop();
		applet.start();
		assertNull("the missing file has no annotations", applet.getAnnotations(false));
		// A restart keeps the same panel rather than building a new one.
		assertSame(panel, find(applet, ImagePanel.class));
		frame.dispose();
	}

	@Test(timeout = 30000)
	public void theViewersTimerShutDownRightAfterItsStartStops() throws Exception {
		GcTimer timer = new GcTimer(10);
		timer.start();
		timer.shutDown();
		// The join waits at most 3 seconds. The thread must have ended even though shutDown came
		// right after start.
		timer.join(3000);
		assertFalse(timer.isAlive());
	}

	@Test(timeout = 30000)
	public void anImageHandedInAsAnEMemImageSourceIsShown() throws Exception {
		ImagePanel panel = TestViewer.panel(TestViewer.image(200, 100), "-F1");
		Component canvas = panel.getComponent(1);
		Point at = canvas.getLocationOnScreen();
		Robot robot = new Robot();
		Color left = null, right = null;
		// Polls for up to 5 seconds until both colours are seen.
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
