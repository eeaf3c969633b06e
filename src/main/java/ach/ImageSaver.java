package ach;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Creates JPEG files from (captured) images. The files are placed in a
 * sub folder beside the given file.
 * 
 *
 */

final class ImageSaver
{
	/**
	 * Each call takes a fresh MediaTracker id. This static counter is not synchronized.
	 */
	private static int nextMediaId = 36;

	/**
	 * Saves the given contents of the image as JPEG file inside of the given
	 * folder.
	 * <p>
	 * If any class of the required libraries cannot be loaded, nothing is saved.
	 * 
	 * @param image
	 *          the image to save as JPEG
	 * @param name
	 *          the name of the file after which the image file is named
	 * @param folder
	 *          the name of the folder beside the given file to use when saving
	 * @return the name of the file in which the image was saved, or null if nothing was saved
	 */
	// if folder==null, then no operation, else create the directory and save
	public static String saveAsJpeg( Image image, String name, String folder )
	{
		// the path into which to save the file
		String path = null;
		try  {
			if (folder == null)  {
				return null;
			}
			// Loading the classes by name makes a missing JPEG codec throw, and the catch below
			// then turns that into no save.
			if (Class.forName("com.sun.image.codec.jpeg.JPEGImageEncoder") == null ||
							Class.forName("java.awt.image.BufferedImage") == null)  {
				return null;
			}
			File f = new File(name);
			File dir = null;
			path = f.getAbsoluteFile().getParent();
	        if (!path.endsWith(File.separator)) {
	            path += File.separatorChar;
	        }
	        path += folder;
	        dir = new File(path);
	        if (!dir.exists()) {
	        	dir.mkdir();
	        }
	        // Nothing is written and null is returned if the folder does not exist and cannot be
	        // created.
	        if (dir.isDirectory())  {
	        	// add filename
				path += File.separatorChar;
				path += f.getName();
				path += ".jpg";
				// wait until the image is loaded
				// before doing the image conversion work
				int mediaId = nextMediaId++;
				MediaTracker mt = new MediaTracker(new Panel());
				mt.addImage(image, mediaId);
				try {
					// The image is fully loaded before getWidth/getHeight are read, since those
					// return -1 while loading.
					mt.waitForID(mediaId);
				} catch (InterruptedException ie) {}
			    // draw the image to a BufferedImage
				int width = image.getWidth(null);
				int height = image.getHeight(null);
			    BufferedImage bImage;
			    Graphics2D g;
			    bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			    g = bImage.createGraphics();
			    g.drawImage(image, new AffineTransform(), null);
			    // cleanup g
			    g.dispose();
				// write image to JPEG-file
				OutputStream out = new FileOutputStream(path);
				try {
					JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
					encoder.encode(bImage);
				} finally {
					out.close();
				}
			} else {
				path = null;
			}
		} catch (Throwable t) {
			// nothing saved
			path = null;
		}
		return path;
	}
}
