/*
 * Stand-in for the JAI (Java Advanced Imaging) class of the same name, which no registry here
 * serves. Only the "stream" and "fileload" operations the TIFF reader calls are offered; the
 * decoding is handed on to javax.imageio, which reads TIFF with LZW and JPEG compression.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class JAI {

	private JAI() {
	}

	/** Decodes the image held by an InputStream ("stream") or named by a file name ("fileload"). */
	public static RenderedOp create(String operation, Object source) {
		BufferedImage image;
		try {
			if ("stream".equalsIgnoreCase(operation)) {
				// Any InputStream is taken here; JAI's "stream" operation requires a
				// SeekableStream.
				image = ImageIO.read((InputStream) source);
			} else if ("fileload".equalsIgnoreCase(operation)) {
				image = ImageIO.read(new File((String) source));
			} else {
				throw new IllegalArgumentException("JAI: unsupported operation " + operation);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("JAI: " + operation + ": " + e.getMessage());
		}
		if (image == null) {
			throw new IllegalArgumentException("JAI: " + operation + ": no reader for this image");
		}
		return new RenderedOp(image);
	}
}
