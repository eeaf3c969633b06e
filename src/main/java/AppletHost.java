import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The applet's host, in place of a browser or applet viewer: a Frame holding TiffyApplet, whose
 * parameters Filename and Options come from the command line and whose document and code base
 * are the working directory. It calls init and start on opening, stop and destroy on closing.
 * Usage: java AppletHost <file or slide list> [options]
 */
public class AppletHost implements AppletStub {

	private final Applet applet;
	private final String filename;
	private final String options;
	private final URL base;
	private boolean active;

	public AppletHost(Applet applet, String filename, String options) throws MalformedURLException {
		this.applet = applet;
		this.filename = filename;
		this.options = options;
		base = new File(System.getProperty("user.dir")).toURI().toURL();
		applet.setStub(this);
	}

	public static void main(String[] args) throws MalformedURLException {
		final Frame frame = new Frame("Bildbetrachter");
		final AppletHost host = new AppletHost(new TiffyApplet(), args.length > 0 ? args[0] : "",
				args.length > 1 ? args[1] : "");
		frame.add("Center", host.applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				host.close();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.setSize(800, 600);
		frame.setVisible(true);
		// as an applet viewer: the window shows first, so that a load ending at once is drawn
		host.applet.init();
		frame.validate();
		host.active = true;
		host.applet.start();
	}

	/** Stops and destroys the applet, as a host does when its page is closed. */
	void close() {
		active = false;
		applet.stop();
		applet.destroy();
	}

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		if ("Filename".equals(name))
			return filename;
		if ("Options".equals(name))
			return options;
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
