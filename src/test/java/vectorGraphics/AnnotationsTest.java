package vectorGraphics;

import static org.junit.Assert.*;

import ach.ImagePanel;
import ach.TestViewer;
import ach.image.ImageInfo;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import javax.imageio.ImageIO;
import org.junit.Test;

/** The annotation XML: what getAnnotations writes, setAnnotations and the loader read back. */
public class AnnotationsTest {

	/** Every kind of shape the editor draws, on two pages, as getAnnotations writes it. */
	static final String XML = "<ANNOTATIONS name=\"\">\r\n"
			+ "  <PAGE>\r\n"
			+ "    <RECTANGLE X=0.1 Y=0.1 WIDTH=0.25 HEIGHT=0.5 OUTLINECOLOR=red FILLCOLOR=yellow></RECTANGLE>\r\n"
			+ "    <ELLIPSE X=0.5 Y=0.25 WIDTH=0.125 HEIGHT=0.25 OUTLINECOLOR=blue FILLCOLOR=none></ELLIPSE>\r\n"
			+ "    <POLYGON OUTLINECOLOR=green FILLCOLOR=none>0.1 0.75 0.2 0.875 0.3 0.75</POLYGON>\r\n"
			+ "    <TEXT X=0.5 Y=0.625 TEXTCOLOR=blue FONT=SansSerif.bold SIZE=0.05>Geprueft\r\n12.12.2026</TEXT>\r\n"
			+ "  </PAGE>\r\n"
			+ "  <PAGE>\r\n"
			+ "    <MEMO X=0.5 Y=0.5 WIDTH=0.375 HEIGHT=0.25 OUTLINECOLOR=black FILLCOLOR=yellow TEXTCOLOR=black FONT=Serif SIZE=0.05>Notiz</MEMO>\r\n"
			+ "  </PAGE>\r\n"
			+ "</ANNOTATIONS>";

	@Test(timeout = 60000)
	public void whatGetAnnotationsWritesSetAnnotationsReadsBack() throws Exception {
		ImagePanel p = TestViewer.panel(TestViewer.image(200, 100), "");
		p.setAnnotations(XML);
		Thread.sleep(500);
		// Waits until the event queue has run everything queued before this point.
		EventQueue.invokeAndWait(() -> {});
		// The match is exact, down to the \r\n line ends, attribute order and number formats.
		assertEquals(XML, p.getAnnotations(false));
	}

	@Test(timeout = 60000)
	public void theLoaderReadsTheFileBesideTheImageUnlessNoAnnotations() throws Exception {
		File gif = TestViewer.tempFile(".gif");
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);
		// The loader is expected to find the annotations in an .xml file of the same name beside
		// the image.
		File xml = new File(gif.getPath().replace(".gif", ".xml"));
		xml.deleteOnExit();
		try (FileWriter w = new FileWriter(xml)) {
			w.write(XML);
		}
		assertEquals(XML, Annotations.getXMLRepresentation(load(gif), "name=\"\""));

		// This option turns annotations off through the static ImageInfo.annotationsAllowed; the
		// finally block turns them back on for later tests.
		TestViewer.panel(TestViewer.image(20, 10), "-NOANNOTATIONS");
		try {
			assertNull(load(gif));
		} finally {
			ImageInfo.annotationsAllowed = true;
		}
	}

	@Test(timeout = 60000)
	public void aSecondParseAndAnImageWithoutPathAreWrittenAsTheyAre() {
		Annotations a = new Annotations();
		ShapeList[] first = a.createShapeLists(XML);
		// A second parse with the same Annotations must give the same lists as the first.
		ShapeList[] second = a.createShapeLists(XML);
		assertEquals(XML, Annotations.getXMLRepresentation(first, "name=\"\""));
		assertEquals(XML, Annotations.getXMLRepresentation(second, "name=\"\""));

		ShapeList l = new ShapeList();
		l.addElement(new ImageShape(0.5, 0.25, 0, 0));
		// A shape with no image path is still written, and its zero size prints as 0.0.
		assertTrue(Annotations.getXMLRepresentation(new ShapeList[] {l}, "").contains("<IMAGE X=0.5 Y=0.25 WIDTH=0.0 HEIGHT=0.0"));
	}

	@Test(timeout = 60000)
	public void turnedTextKeepsItsThinStrokes() {
		int plain = lit(0);
		// copied pixel by pixel, turned text loses at most the glyphs' top row
		assertTrue(lit(Math.PI) * 10 > plain * 9);
		assertTrue(lit(Math.PI / 2) * 10 > plain * 9);
	}

	/** The pixels lit by "Hill" painted white at (50, 50), turned by the angle. */
	static int lit(double angle) {
		TextShape2 t = new TextShape2(0, 0, "Hill", new Font("SansSerif", Font.PLAIN, 12), 12);
		t.setTextColor(Color.white);
		t.transform.translate(50, 50);
		t.transform.rotate(angle);
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		t.paint(img.getGraphics());
		int n = 0;
		for (int i = 0; i < 100 * 100; i++)
			if ((img.getRGB(i % 100, i / 100) & 0xffffff) != 0)
				n++;
		return n;
	}

	/** Loads the image as the viewer does and gives the annotations read with it. */
	static ShapeList[] load(File image) {
		ImageInfo info = new ImageInfo();
		info.imgName = image.getPath();
		info.setAsynchronousTools(Toolkit.getDefaultToolkit(), null, false);
		info.createImageProducer();
		return info.shapeLists;
	}
}
