package vectorGraphics;

/**
 * Saves the annotations of the current image (called by the save-annotations button).
 */
public interface AnnotationSaver {
	/**
	 * Takes and returns nothing, so the implementation finds the image and its annotations on its
	 * own.
	 */
	void saveAnnotations();
}
