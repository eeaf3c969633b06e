package ach.image;

import static org.junit.Assert.*;

import ach.Strings;
import ach.TestViewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The loader as ImagePanel drives it: one report per load, on its own thread. */
public class ImageInfoTest implements ImgProdObserver {

	private ImageProducer producer;
	private String errorMsg;
	private int reports;

	/**
	 * Called on the loader's thread. It is synchronized with load so that the count and notifyAll
	 * share this monitor with load's wait.
	 */
	public synchronized void imageProducerUpdate(ImageProducer producer, String errorMsg, ImageInfo info) {
		this.producer = producer;
		this.errorMsg = errorMsg;
		reports++;
		notifyAll();
	}

	private static BufferedImage picture;

	@BeforeClass
	public static void setUp() throws Exception {
		TestViewer.start();
		picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics g = picture.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 20, 30);
		g.setColor(Color.blue);
		g.fillRect(20, 0, 20, 30);
	}

	/**
	 * wait releases the monitor, so the loader's callback can run while this waits.
	 */
	private synchronized void load(ImageInfo info) throws Exception {
		info.setAsynchronousTools(Toolkit.getDefaultToolkit(), this, false);
		new Thread(info).start();
		while (reports == 0)
			wait();
		// The pause gives a stray second report time to arrive, because exactly one report is
		// required.
		Thread.sleep(200);
		assertEquals("one report per load", 1, reports);
	}

	private File write(String format) throws Exception {
		File f = TestViewer.tempFile("." + format);
		assertTrue(ImageIO.write(picture, format, f));
		return f;
	}

	private void assertPixels(ImageProducer producer) throws Exception {
		assertNull(errorMsg);
		PixelGrabber grabber = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(producer), 0, 0, 40, 30, true);
		assertTrue(grabber.grabPixels(10000));
		int[] pixels = (int[]) grabber.getPixels();
		// The left half is red and the right half is blue. The 0xf0f0f0 mask allows for small
		// shifts from JPEG compression and the GIF palette.
		assertEquals(0xf00000, pixels[5 * 40 + 5] & 0xf0f0f0);
		assertEquals(0x0000f0, pixels[5 * 40 + 35] & 0xf0f0f0);
	}

	@Test(timeout = 30000)
	public void gifFromFileGivesItsPixels() throws Exception {
		ImageInfo info = new ImageInfo();
		// Loads by path only, with no URL and no bytes.
		info.imgName = write("gif").getPath();
		load(info);
		assertPixels(producer);
	}

	@Test(timeout = 30000)
	public void jpegFromUrlGivesItsPixels() throws Exception {
		ImageInfo info = new ImageInfo();
		info.imgURL = write("jpeg").toURI().toURL();
		info.imgName = "bild.jpg";
		load(info);
		assertPixels(producer);
	}

	@Test(timeout = 30000)
	public void bmpFromBytesGivesItsPixels() throws Exception {
		ImageInfo info = new ImageInfo();
		info.imgName = "";
		// Loads from the bytes in memory.
		info.imgFileBA = Files.readAllBytes(write("bmp").toPath());
		load(info);
		assertPixels(producer);
	}

	@Test(timeout = 30000)
	public void tiffAndPngAreRefusedUnregistered() throws Exception {
		ImageInfo info = new ImageInfo();
		info.imgName = write("tiff").getPath();
		load(info);
		assertNull(producer);
		// An unregistered copy refuses TIFF and PNG. Each refusal must come with its own
		// registration message and no producer.
		assertTrue(errorMsg, errorMsg.indexOf(Strings.regExpired) >= 0);
		// Reset so the next load has to produce its own single report.
		reports = 0;
		info = new ImageInfo();
		info.imgName = write("png").getPath();
		load(info);
		assertNull(producer);
		assertTrue(errorMsg, errorMsg.indexOf(Strings.expiredMessage) >= 0);
	}

	@Test(timeout = 30000)
	public void missingAndBrokenFilesReportAnError() throws Exception {
		ImageInfo info = new ImageInfo();
		// A path expected not to exist in the working directory.
		info.imgName = new File("fehlt.gif").getAbsolutePath();
		load(info);
		assertNull(producer);
		assertTrue(errorMsg, errorMsg.indexOf("FileNotFoundException") >= 0);
		reports = 0;
		File broken = TestViewer.tempFile(".gif");
		FileOutputStream out = new FileOutputStream(broken);
		// A valid GIF signature with no image data after it.
		out.write("GIF89a kaputt".getBytes());
		out.close();
		info = new ImageInfo();
		info.imgName = broken.getPath();
		load(info);
		assertNull(producer);
		assertNotNull(errorMsg);
	}

	@Test(timeout = 30000)
	public void annotationsBesideTheImageAreRead() throws Exception {
		File image = write("gif");
		// The annotations are read from an .xml file with the image's base name. Two PAGE elements
		// must give two shape lists.
		String base = image.getPath().substring(0, image.getPath().lastIndexOf('.'));
		File xml = new File(base + ".xml");
		xml.deleteOnExit();
		FileOutputStream out = new FileOutputStream(xml);
		out.write("<ANNOTATIONS><PAGE></PAGE><PAGE></PAGE></ANNOTATIONS>".getBytes());
		out.close();
		ImageInfo info = new ImageInfo();
		info.imgName = image.getPath();
		load(info);
		assertEquals(2, info.shapeLists.length);
	}
}
