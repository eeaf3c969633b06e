package ach.image;

import ach.image.bmp.BmpImageProducer;
import app.file.FileIo;
import pixmap.image.png.PngToolkit;
import pixmap.image.tiff.TiffImageProducer;
import vectorGraphics.Annotations;
import vectorGraphics.ShapeList;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Describes an image to load (imgURL, imgFileBA or imgName, and the page) and loads it: run or
 * createImageProducer picks the decoder from the first bytes of the image and hands the producer,
 * or the error text, to the observer. TiffImageProducer fills in the header fields.
 */
public class ImageInfo implements Runnable {

	/** Whether the annotation file beside an image is read. */
	public static boolean annotationsAllowed = true;

	public String		imgName;
	public URL			imgURL;
	public byte[]		imgFileBA;
	public int			page = 1;
	public int			numPages;
	public ShapeList[]	shapeLists;
	public String		annotationExtension = ".xml";

	// header fields, filled by TiffImageProducer
	public String		imageDescription;
	public String		artist;
	public String		software;
	public int			imgFormat;
	public int			subFormat;
	public int			width;
	public int			height;
	public int			compression;
	public short		predictor;
	public short		photometricInt;
	/** 1 and 1 when the tags are missing, as TIFF defines them. */
	public short		samplesPerPixel = 1;
	public short		bitsPerSample = 1;
	public short		maxGrayLevel;
	public short		planarConfig;
	public short		samplePlanes;
	public short		grayRespUnit;
	/** maxGrayLevel is a short, so at most 32768 levels are read into these. */
	public short[]		grayRespCurve = new short[32768];
	public byte[]		rgbPalette = new byte[3 * 32768];
	public Rational		xResolution = new Rational();
	public Rational		yResolution = new Rational();
	public int			bytesPerRow;
	public ColorModel	colorModel;
	public byte[]		packedPixels;
	public byte[]		bytePixels;
	public int[]		intPixels;

	private Toolkit			toolkit;
	private ImgProdObserver	observer;

	/** Sets the toolkit that creates GIF and JPEG images and the observer told of the result. */
	public void setAsynchronousTools(Toolkit toolkit, ImgProdObserver observer, boolean threaded) {
		this.toolkit = toolkit;
		this.observer = observer;
	}

	public void run() {
		createImageProducer();
	}

	/** Loads the image and tells the observer once: the producer, or null and the error text. */
	public void createImageProducer() {
		ImageProducer producer = null;
		String errorMsg = null;
		try {
			producer = loadProducer();
			if (annotationsAllowed && shapeLists == null) {
				readAnnotations();
			}
		} catch (Throwable e) {
			producer = null;
			errorMsg = e.toString();
		}
		if (observer != null) {
			observer.imageProducerUpdate(producer, errorMsg, this);
		}
	}

	private ImageProducer loadProducer() throws Exception {
		byte[] head = new byte[8];
		InputStream in = openStream();
		try {
			FileIo.readFully(in, head);
		} finally {
			in.close();
		}
		ImageProducer producer;
		if ((head[0] == 'I' && head[1] == 'I') || (head[0] == 'M' && head[1] == 'M')
				|| ((head[0] & 0xff) == 0xc5 && (head[1] & 0xff) == 0xd0)) {
			// TIFF, also embedded in an EPS file
			if (imgURL != null) {
				producer = TiffImageProducer.getImageProducer(imgURL, imgName, page);
			} else if (imgFileBA != null) {
				producer = TiffImageProducer.getImageProducer(imgFileBA, page);
			} else {
				producer = TiffImageProducer.getImageProducer(imgName, page);
			}
			page = ((EMemImageSource) producer).page;
			numPages = ((EMemImageSource) producer).numPages;
			return producer;
		}
		if (head[0] == 'B' && head[1] == 'M') {
			return new BmpImageProducer(openStream());
		}
		boolean png = (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
		if (png && imgFileBA == null) {
			producer = imgURL != null ? PngToolkit.getImageProducer(imgURL) : PngToolkit.getImageProducer(imgName);
		} else if (png || (head[0] == 'G' && head[1] == 'I' && head[2] == 'F')
				|| ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8)) {
			// GIF and JPEG, and PNG handed in as bytes, through the toolkit
			if (imgFileBA != null) {
				producer = toolkit.createImage(imgFileBA).getSource();
			} else {
				producer = EMemImageSource.getToolkitImageProducer_VerGreater12(toolkit, imgName, imgURL);
			}
		} else {
			throw new UnknownFileFormatException(imgURL != null ? imgURL.toString() : imgName);
		}
		// These producers end a failed image without an error text the viewer can see, so the
		// image is loaded once here to find out.
		MediaTracker tracker = new MediaTracker(new Canvas());
		Image image = toolkit.createImage(producer);
		tracker.addImage(image, 0);
		tracker.waitForID(0);
		if (tracker.isErrorID(0)) {
			throw new UnknownFileFormatException(imgURL != null ? imgURL.toString() : imgName);
		}
		image.flush();
		return producer;
	}

	private InputStream openStream() throws IOException {
		if (imgURL != null)
			return imgURL.openStream();
		if (imgFileBA != null)
			return new ByteArrayInputStream(imgFileBA);
		return new FileInputStream(imgName);
	}

	/** Reads the annotation file beside the image (its name with annotationExtension), if any. */
	private void readAnnotations() {
		String name = imgURL != null ? imgURL.getPath() : imgName;
		if (name == null || name.length() == 0)
			return;
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int dot = name.lastIndexOf('.');
		if (dot > slash)
			name = name.substring(0, dot);
		name += annotationExtension;
		try {
			InputStream in = imgURL != null ? new URL(imgURL, name).openStream() : new FileInputStream(name);
			// readStream closes the stream
			shapeLists = new Annotations().createShapeLists(new String(FileIo.readStream(in, false, -1)));
		} catch (IOException e) {
			// no annotations for this image
		}
	}

	/** The bits per pixel of colorModel; for palettes, from the map size. */
	public int calcPixelSize() {
		return EMemImageSource.calcPixelSize(colorModel);
	}
}
