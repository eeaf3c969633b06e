package ach;

import static org.junit.Assert.*;

import ach.image.EMemImageSource;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.image.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Jobs 4 to 7 and -FH/-FW/-F1: zoom, scrolling and navigation, pages and slides, thumbnails. */
public class ViewerNavigationTest {

	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds, then asserts so that a failure shows the
	 * last values.
	 */
	static void expect(Supplier<Object> expected, Supplier<Object> actual) throws Exception {
		for (int i = 0; i < 200 && !expected.get().equals(actual.get()); i++) Thread.sleep(50);
		assertEquals(expected.get(), actual.get());
	}

	static void zoom(ImagePanel p, String z) throws Exception {
		expect(() -> z, p.tfZoom::getText);
	}

	/** An event of c, on the event thread, passed on to the parents as in Java 1.0. */
	static void post(Component c, int id, int x, int y, int key, int mods) throws Exception {
		// invokeAndWait returns only once the event has been handled.
		EventQueue.invokeAndWait(() -> c.postEvent(new Event(c, 0, id, x, y, key, mods)));
	}

	static void key(Component c, int id, int key) throws Exception {
		post(c, id, 0, 0, key, 0);
	}

	static void click(Component button) throws Exception {
		key(button, Event.MOUSE_DOWN, 0);
		key(button, Event.MOUSE_UP, 0);
	}

	static void clicks(Component c, int n) {
		// Id 500 is MOUSE_CLICKED and 16 is BUTTON1_MASK; n is the click count.
		c.dispatchEvent(new java.awt.event.MouseEvent(c, 500, 0, 16, 5, 5, n, false)); // button 1
	}

	static void type(TextField f, String text) throws Exception {
		EventQueue.invokeAndWait(() -> {
			f.setText(text);
			// setText alone fires nothing; the action event is what Enter posts.
			f.postEvent(new Event(f, Event.ACTION_EVENT, text));
		});
	}

	static <T> List<T> find(Container c, Class<T> t) {
		List<T> r = new ArrayList<>();
		for (Component k : c.getComponents())
			if (t.isInstance(k)) r.add(t.cast(k));
			else if (k instanceof Container) r.addAll(find((Container) k, t));
		return r;
	}

	/** Waits for the page being loaded, OKing the registration dialog and the refusal: the page label. */
	static String settle(ImagePanel p) throws Exception {
		// Gives up after about 10 seconds; a dialog is only OKed once it shows.
		for (int i = 0; i < 200 && (p.imgInfo.numPages == 0 || OkBox.currentOkBox != null); i++) {
			OkBox b = OkBox.currentOkBox;
			if (b != null && b.isShowing()) b.cleanUp();
			Thread.sleep(50);
		}
		return p.tfPageNum.getText() + p.lNumPages.getText();
	}

	/** 1200 x 900 black and white: zoomed out it needs no further image source, so no refusal. */
	static ImagePanel bilevel(String options) throws Exception {
		// One bit per pixel: 150 bytes make a row of 1200, and zero bytes make every pixel index
		// 0, black.
		byte[] bw = {0, (byte) 255};
		return TestViewer.panel(Toolkit.getDefaultToolkit().createImage(new EMemImageSource(1200, 900,
				new IndexColorModel(1, 2, bw, bw, bw), new byte[150 * 900], 1, 0, 150, 96, 96)), options);
	}

	static String file(String type, Color c) throws Exception {
		File f = TestViewer.tempFile("." + type);
		BufferedImage i = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		for (int k = 0; k < 120 * 90; k++) i.setRGB(k % 120, k / 120, c.getRGB());
		ImageIO.write(i, type, f); // GIFs are written interlaced
		return f.getPath();
	}

	@Test(timeout = 60000)
	public void zoomFollowsButtonsKeysFieldAndRubberBand() throws Exception {
		ImagePanel p = bilevel("-F1");
		ImgCanvas c = find(p, ImgCanvas.class).get(0);
		click(p.btnZoomIn);
		zoom(p, "200%");
		key(c, Event.KEY_PRESS, '-');
		key(c, Event.KEY_PRESS, '-');
		zoom(p, "50%");
		type(p.tfZoom, "250");
		zoom(p, "250%");
		key(c, Event.KEY_PRESS, '1');
		zoom(p, "100%");
		post(c, Event.MOUSE_DOWN, 100, 100, 0, 0); // the dragged rectangle fills the view on its tighter side
		post(c, Event.MOUSE_UP, 300, 200, 0, 0);
		Container v = c.getParent();
		// The dragged 200 x 100 area sets the zoom to the smaller of visible width / 200 and
		// visible height / 100.
		zoom(p, Math.round(100 * Math.min(p.sScrPane.getVisibleWidth(v) / 200.0, p.sScrPane.getVisibleHeight(v) / 100.0)) + "%");
		click(p.btnFitInWindow);
		zoom(p, "50%");
	}

	@Test(timeout = 60000)
	public void zoomStepsAreWholeFactorsAndTheirReciprocals() throws Exception {
		ImagePanel p = bilevel("");
		zoom(p, "50%"); // fitted: 0.499
		for (String z : new String[] {"33%", "25%"}) { p.zoomOut(); zoom(p, z); }
		for (String z : new String[] {"33%", "50%", "100%"}) { p.zoomIn(); zoom(p, z); }
		// From a zoom between steps, 2.4, one step out lands on 100%; from 0.3, one step in lands
		// on 50%.
		p.zoom(2.4);
		p.zoomOut();
		zoom(p, "100%");
		p.zoom(0.3);
		p.zoomIn();
		zoom(p, "50%");
	}

	@Test(timeout = 60000)
	public void firstViewFollowsFitOptionAndNavigationOpensOnIt() throws Exception {
		for (String o : new String[] {"-FW", "-FH", "-F1"}) {
			ImagePanel p = TestViewer.panel(TestViewer.image(200, 200), o);
			Container v = find(p, ImgCanvas.class).get(0).getParent();
			expect(() -> {
				double w = p.sScrPane.getVisibleWidth(v) / 200.0, h = p.sScrPane.getVisibleHeight(v) / 200.0;
				return o.equals("-F1") ? "100%" : Math.round(100 * (o.equals("-FH") ? w : Math.min(w, h))) + "%";
			}, p.tfZoom::getText);
			EventQueue.invokeAndWait(p::navigation); // also with the whole image in view
			// Closed so that the next option's panel starts without it.
			p.closeNavDialog();
		}
	}

	@Test(timeout = 60000)
	public void keysMetaDragAndNavigationDialogMoveTheView() throws Exception {
		ImagePanel p = TestViewer.panel(TestViewer.image(1200, 900), "-F1");
		ImgCanvas c = find(p, ImgCanvas.class).get(0);
		ScrollComponent h = p.sScrPane.sbHoriz, v = p.sScrPane.sbVert;
		// From the top left, the keys move one line right, one page down, then to the end, which
		// is the maximum minus the visible part.
		key(c, Event.KEY_ACTION, Event.RIGHT);
		assertEquals(h.getLineIncrement(), h.getValue());
		key(c, Event.KEY_ACTION, Event.PGDN);
		assertEquals(v.getPageIncrement(), v.getValue());
		key(c, Event.KEY_ACTION, Event.END);
		assertEquals(h.getMaximum() - h.getVisible(), h.getValue());
		key(c, Event.KEY_ACTION, Event.HOME);
		post(c, Event.MOUSE_DOWN, 300, 300, 0, Event.META_MASK);
		post(c, Event.MOUSE_DRAG, 200, 300, 0, Event.META_MASK);
		post(c, Event.MOUSE_UP, 200, 300, 0, Event.META_MASK);
		// With meta held, dragging 100 to the left moves the view 100 to the right.
		assertEquals(100, h.getValue());
		click(p.btnNavigation); // it shows 1200 x 900 in 256 x 192; its view frame is dragged 40 to the right
		for (Window w : Window.getWindows())
			if (w instanceof NavDialog && w.isShowing())
				EventQueue.invokeAndWait(() -> { // a paint, then a drag without a paint between
					p.update(p.getGraphics());
					// The dialog's scale is 256 / 1200 across and 192 / 900 down, so image column
					// 400 lies at 85 plus the inset.
					int x = w.getInsets().left + 400 * 256 / 1200, y = w.getInsets().top + (v.getValue() + 200) * 192 / 900;
					int[] ids = {503, 506, 502}; // moved, dragged, released
					// Moved at x, then dragged and released at x + 40; only the release has a
					// click count of 1.
					for (int i = 0; i < 3; i++)
						w.dispatchEvent(new java.awt.event.MouseEvent(w, ids[i], 0, 16, i > 0 ? x + 40 : x, y, i / 2, false));
					w.dispose();
				});
		// 40 dots in the dialog are 40 * 1200 / 256 = 187 image pixels, so about 287; the 2 allows
		// for rounding.
		assertEquals(100 + 40 * 1200 / 256, h.getValue(), 2);
	}

	@Test(timeout = 60000)
	public void theNavigationDialogPaintsBeforeItHasAViewFrame() throws Exception {
		ImagePanel p = TestViewer.panel(TestViewer.image(200, 100), "-F1");
		NavDialog d = new NavDialog(new Frame(), p, p.imgSrc, new Dimension(200, 100));
		d.paint(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).createGraphics());
		d.dispose();
	}

	@Test(timeout = 90000)
	public void pagesAndSlidesEndAtTheRefusalAndTheLabelFollows() throws Exception {
		String a = file("gif", Color.red), b = file("jpg", Color.blue), c = file("gif", Color.green);
		// Three entries give 3 pages, and -PAGE2 opens the second.
		ImagePanel p = new ImagePanel(TestViewer.start(), a + ";" + b + "[2];" + c, "-PAGE2", true);
		assertEquals("2 / 3", settle(p));
		key(p, Event.KEY_PRESS, '>');
		assertEquals("3 / 3", settle(p));
		click(p.btnPrevPage);
		assertEquals("2 / 3", settle(p));
		type(p.tfPageNum, "1");
		assertEquals("1 / 3", settle(p));
		assertEquals(a, p.imgInfo.imgName);
	}

	@Test(timeout = 60000)
	public void pageArithmeticOverSlides() throws Exception {
		String d = Files.createTempDirectory("none") + "/"; // missing files: each load ends at its error
		ImagePanel p = new ImagePanel(TestViewer.start(), String.join(";", d + 1, d + 2, d + "3[2]", d + 4, d + "5[x]"), "", true);
		assertEquals("1 / 5", settle(p));
		int[] go = {2, 3, 0, 1, -1, 9, 0, -1}; // page n, 0 next, -1 previous
		// After 3, next gives 4. Previous from 1 stays 1, 9 ends at 5, and next from 5 stays 5.
		String[] label = {"2", "3", "4", "1", "1", "5", "5", "4"};
		for (int i = 0; i < go.length; i++) {
			if (go[i] > 0) p.setPageNum(go[i]);
			else if (go[i] == 0) p.setNextPage();
			else p.setPreviousPage();
			assertEquals(label[i] + " / 5", settle(p));
			// The entry 3[2] opens page 2 of that file.
			if (go[i] == 3) assertEquals(2, p.slideToImageInfo().page);
			if (go[i] == 3) assertEquals(d + 3, p.slideToImageInfo().imgName); // without its [2]
			if (go[i] == 9) assertEquals(1, p.slideToImageInfo().page); // [x]
		}
	}

	@Test(timeout = 60000)
	public void theFinishedCatalogOfOneMultipageFileKeepsThePageLabel() throws Exception {
		ImagePanel p = TestViewer.panel(TestViewer.image(20, 10), "");
		// Page 2 of a three page file: the finished catalog of its pages must not reset the label.
		p.imgInfo.numPages = 3;
		p.imgInfo.page = 2;
		EventQueue.invokeAndWait(() -> p.handleEvent(new Event(p, ImagePanel.CATALOGFINISHED, new String[] {"m[1]", "m[2]", "m[3]"})));
		p.updatePageNum(); // as the next page load does
		assertEquals("2 / 3", p.tfPageNum.getText() + p.lNumPages.getText());
	}

	@Test(timeout = 90000)
	public void thumbnailsLoadOneAfterAnotherAndSelectingShowsThatPage() throws Exception {
		// m names no file, so the middle thumbnail ends at its error.
		String b = file("jpg", Color.blue), m = b + ".none", a = file("gif", Color.red);
		ImagePanel p = new ImagePanel(TestViewer.start(), b + ";" + m + ";" + a, "-NOTHUMBNAILS", true);
		Frame f = new Frame();
		f.add(p);
		f.setSize(700, 600);
		f.setVisible(true);
		settle(p);
		click(p.btnThumbnails);
		CatalogPanel cat = find(p, CatalogPanel.class).get(0);
		cat.addImageList(new String[] {b, m, a}, new Dimension(192, 256), 4); // as paint does once a page shows
		expect(() -> 3, () -> find(cat, ImagePanel2.class).size());
		List<ImagePanel2> t = find(cat, ImagePanel2.class);
		assertNull(t.get(1).source); // the missing file shows its error
		ImgCanvas gif = find(t.get(2), ImgCanvas.class).get(0), jpg = find(t.get(0), ImgCanvas.class).get(0);
		Robot r = new Robot(); // the interlaced GIF, last and so scrolled into view, is shown
		// Robot reads the screen, so this needs a showing window; (92, 100) lies inside the 192 x
		// 256 thumbnail.
		expect(() -> Color.red, () -> r.getPixelColor(gif.getLocationOnScreen().x + 92, gif.getLocationOnScreen().y + 100));
		// A click count of 1, then 2, as a double click is delivered.
		EventQueue.invokeAndWait(() -> { // a double click on a thumbnail shows that page
			clicks(gif, 1);
			clicks(gif, 2);
		});
		assertEquals("3 / 3", settle(p));
		assertEquals(a, p.imgInfo.imgName);
		EventQueue.invokeAndWait(() -> clicks(jpg, 1)); // and so do a click and Enter
		key(p, Event.KEY_PRESS, '\n');
		assertEquals("1 / 3", settle(p));
		assertEquals(b, p.imgInfo.imgName);
		f.dispose();
	}

	@Test(timeout = 90000)
	public void aThumbnailWhoseCachedJpegIsDroppedIsNotLoadedAgain() throws Exception {
		TestViewer.start();
		File big = new File(Files.createTempDirectory("cat").toFile(), "big.gif");
		ImageIO.write(new BufferedImage(1000, 600, BufferedImage.TYPE_BYTE_INDEXED), "gif", big); // over 480000 pixels: cached; one colour: its JPEG is dropped
		String a = file("gif", Color.red);
		CatalogPanel cat = new CatalogPanel(true, "cache", false);
		Frame f = new Frame();
		f.add(cat);
		f.setSize(300, 600);
		f.setVisible(true);
		// Two thumbnails, the second being a: the first is not added a second time.
		cat.addImageList(new String[] {big.getPath(), a}, new Dimension(1000, 800), 4); // at full size
		expect(() -> 2, () -> find(cat, ImagePanel2.class).size());
		assertEquals(a, find(cat, ImagePanel2.class).get(1).getName());
		f.dispose();
	}

	@Test(timeout = 90000)
	public void aListGivenWhileAnotherIsLoadedWaitsForTheClear() throws Exception {
		TestViewer.start();
		String a = file("gif", Color.red), b = file("gif", Color.blue);
		// A Vector, since the handler may run on several threads.
		List<Throwable> thrown = new Vector<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		CatalogPanel cat = new CatalogPanel(true, null, false);
		Frame f = new Frame();
		f.add(cat);
		f.setSize(300, 600);
		f.setVisible(true);
		Supplier<Object> names = () -> find(cat, ImagePanel2.class).stream().map(Component::getName).collect(Collectors.toList());
		cat.addImageList(new String[] {a}, new Dimension(192, 256), 4);
		expect(() -> Arrays.asList(a), names);
		cat.addImageList(new String[] {b}, new Dimension(192, 256), 4); // after the first list is done
		Thread.sleep(500);
		// Only after the clear is the waiting list shown, and it alone.
		cat.clearCatalog();
		expect(() -> Arrays.asList(b), names);
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Handing over the waiting list must throw no IndexOutOfBoundsException on any thread.
		assertFalse(thrown.stream().anyMatch(e -> e instanceof IndexOutOfBoundsException));
		f.dispose();
	}

	@Test(timeout = 90000)
	public void anImageStillBeingOpenedAtAStopIsNotAdded() throws Exception {
		TestViewer.start();
		String a = file("gif", Color.red);
		byte[] gif = Files.readAllBytes(new File(a).toPath());
		CountDownLatch go = new CountDownLatch(1), done = new CountDownLatch(1);
		// Port 0 takes any free port, and every request waits for go.
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0); // answers once told to
		s.createContext("/", x -> {
			try { go.await(); } catch (InterruptedException e) {}
			boolean image = x.getRequestURI().getPath().endsWith(".gif");
			// A length of -1 sends no body; paths other than .gif get 404.
			x.sendResponseHeaders(image ? 200 : 404, image ? gif.length : -1);
			if (image) x.getResponseBody().write(gif);
			x.close();
			if (!image) done.countDown(); // the annotation file, asked for last
		});
		s.start();
		CatalogPanel cat = new CatalogPanel(true, null, true);
		cat.addImage("http://localhost:" + s.getAddress().getPort() + "/late.gif", new Dimension(192, 256), 4);
		// Stopped while the request is held, then released.
		cat.stopLoading();
		go.countDown();
		done.await();
		// Gives the late answer time to be handled before counting.
		Thread.sleep(500);
		assertEquals(0, find(cat, ImagePanel2.class).size());
		cat.addImage(a, new Dimension(192, 256), 4); // and the next load is added
		expect(() -> 1, () -> find(cat, ImagePanel2.class).size());
		s.stop(0);
	}
}
