package ach.image;

import static org.junit.Assert.*;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import ach.TestViewer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The image memory behind the check: sources built from packed pixel rows, scaled and resent. */
public class EMemImageSourceTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestViewer.start();
		// as the decoders that deliver packed pixels do
		BitPacking.initBitTable();
	}

	/** A palette of size entries whose red level is 17 times the index. */
	private static IndexColorModel palette(int size) {
		byte[] red = new byte[size];
		for (int i = 0; i < size; i++)
			red[i] = (byte) (i * 17);
		return new IndexColorModel(4, size, red, new byte[size], new byte[size]);
	}

	/** The red levels of the pixels the producer sends. */
	private static int[] reds(ImageProducer producer, int w, int h) throws Exception {
		int[] pixels = new int[w * h];
		// grabPixels waits at most 5 seconds and returns false if the grab times out or the
		// producer aborts.
		assertTrue(new PixelGrabber(producer, 0, 0, w, h, pixels, 0, w).grabPixels(5000));
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = pixels[i] >> 16 & 0xff;
		return pixels;
	}

	@Test(timeout = 20000)
	public void nibblesOfASmallPaletteAreResent() throws Exception {
		// With 4 bits per pixel, the two bytes hold indexes 0 to 3 high nibble first, so the reds
		// are 0, 17, 34 and 51.
		EMemImageSource source = new EMemImageSource(4, 1, palette(4), new byte[] {0x01, 0x23}, 4, 0, 2, 96, 96);
		assertArrayEquals(new int[] {0, 17, 34, 51}, reds(source, 4, 1));
	}

	@Test(timeout = 20000)
	public void scalingNarrowerKeepsEachRowAndAZeroWidthGivesNull() throws Exception {
		// one bit per pixel, 8 white then 8 black in both rows, to half the width at the same height
		IndexColorModel blackWhite = new IndexColorModel(1, 2, new byte[] {0, -1}, new byte[] {0, -1}, new byte[] {0, -1});
		EMemImageSource bits = new EMemImageSource(16, 2, blackWhite, new byte[] {-1, 0, -1, 0}, 1, 0, 2, 96, 96);
		// -1 is 0xff, eight pixels of index 1. Halving the width keeps four white and four black
		// pixels in each row.
		assertArrayEquals(new int[] {255, 255, 255, 255, 0, 0, 0, 0, 255, 255, 255, 255, 0, 0, 0, 0},
				reds(bits.extractMemImgRegion(0, 0, 16, 2, 8, 2), 8, 2));
		// nibbles, rows of two bytes holding indexes 0, 1 and 2
		EMemImageSource nibbles = new EMemImageSource(4, 3, palette(16), new byte[] {0, 0, 0x11, 0x11, 0x22, 0x22}, 4, 0, 2, 96, 96);
		// Each row holds a single index, so halving the width must give two pixels of 0, 17 and 34
		// per row.
		assertArrayEquals(new int[] {0, 0, 17, 17, 34, 34}, reds(nibbles.extractMemImgRegion(0, 0, 4, 3, 2, 3), 2, 3));
		// A target width of 0 gives null rather than an empty source.
		assertNull(nibbles.extractMemImgRegion(0, 0, 4, 3, 0, 3));
	}

	@Test(timeout = 20000)
	public void anAbortedProducerEndsTheDecoding() {
		// This producer sends no pixels and ends with IMAGEABORTED at once. The constructor must
		// return and count the abort as the end of decoding.
		ImageProducer aborting = new MemoryImageSource(1, 1, new int[1], 0, 1) {
			public void startProduction(ImageConsumer ic) {
				ic.setDimensions(1, 1);
				ic.setColorModel(ColorModel.getRGBdefault());
				ic.imageComplete(ImageConsumer.IMAGEABORTED);
			}
		};
		assertTrue(new EMemImageSource(aborting, false).isComplete());
	}
}
