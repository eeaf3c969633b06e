package ach.image;

import java.awt.image.ImageProducer;

/**
 * Told by ImageInfo when it has loaded an image: the producer, or null and the error text.
 */
public interface ImgProdObserver {
	void imageProducerUpdate(ImageProducer producer, String errorMsg, ImageInfo info);
}
