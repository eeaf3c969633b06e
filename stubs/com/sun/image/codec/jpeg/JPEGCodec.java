/*
 * Stand-in for JPEGCodec of the com.sun.image.codec.jpeg package, which was removed from the JDK:
 * its encoder writes JPEG through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public final class JPEGCodec {

	private JPEGCodec() {
	}

	/**
	 * Only this factory exists here; the JDK class also made decoders.
	 */
	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
		return new JPEGImageEncoder() {
			public void encode(BufferedImage image) throws IOException {
				if (!ImageIO.write(image, "jpg", out)) {
					throw new IOException("no JPEG writer");
				}
			}
		};
	}
}
