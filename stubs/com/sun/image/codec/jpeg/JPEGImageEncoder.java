/*
 * Stand-in for the JPEG encoder interface of the com.sun.image.codec.jpeg package, which was
 * removed from the JDK.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {
	/**
	 * Only encode(BufferedImage) exists here; the JDK interface also had parameter methods.
	 */
	void encode(BufferedImage image) throws IOException;
}
