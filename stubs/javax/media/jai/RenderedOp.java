/*
 * Stand-in for JAI's RenderedOp: the result of JAI.create, a RenderedImage holding the pixels
 * that javax.imageio decoded.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * Unlike JAI's, this RenderedOp is a BufferedImage, not a PlanarImage.
 */
public class RenderedOp extends BufferedImage {

	RenderedOp(BufferedImage image) {
		super(image.getColorModel(), image.getRaster(), image.isAlphaPremultiplied(), null);
	}
}
