/*
 * Buffers an image in memory while passing it on: as an ImageConsumer it stores each decoded block
 * into one of three buffers, chosen from the incoming colour model. Those buffers are ints for
 * models over 8 bits, one byte per pixel for palettes over 16 entries, or packed 1-bit or 4-bit
 * rows for smaller palettes. It also forwards every block to its own registered consumers. As an
 * ImageProducer it later replays the finished buffer to any consumer that attaches. The field
 * producer stays non-null while decoding runs and is cleared in imageComplete; isComplete and both
 * extractMemImgRegion overloads wait for that. Once complete, the buffer can be cropped, scaled,
 * inverted, rotated, flipped or mirrored, always reading rows through pixeloffset and pixelscan.
 */
package ach.image;

import ach.Gauge;
import ach.ImgComponentIntf;
import ach.Strings;
import app.file.pr;
import ach.image.bmp.BmpImageProducer;
import pixmap.image.tiff.TiffImageProducer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EMemImageSource implements ImageConsumer, ImageProducer, Runnable {
	
	/**
	 * Set from the producer by setDimensions. imageComplete lowers height to the rows actually
	 * stored, and a failed allocation or a cancel sets both to 0.
	 */
	public int				width, height;

	/**
	 * colorModel describes the stored buffer, where palettes of up to 16 entries are rebuilt as
	 * 8-bit index models with one index per unpacked byte. origColorModel keeps the producer's own
	 * model and is what joining consumers get while decoding still runs.
	 */
	public ColorModel		colorModel	= null;
	public ColorModel		origColorModel	= null;
	/**
	 * Each constructor that wraps a buffer leaves exactly one of these non-null, and the pixel
	 * methods branch on which one is set.
	 */
	public int[]			intPixels	= null;
	public byte[]			bytePixels	= null;
	public byte[]			packedPixels = null;
	/**
	 * pixeloffset is the array index of the first pixel and pixelscan the distance between rows.
	 * Both count elements for int and byte buffers, but bytes for packed buffers; for example,
	 * 1-bit rows 1000 pixels wide give a pixelscan of 125.
	 */
	public int				pixeloffset, pixelscan;
	/**
	 * initImage sets 120 for decoded images; unskew resamples whenever the two differ.
	 */
	public int				horizDpi, vertDpi;
	public int				numPages = 1;
	public int				page = 1;
	public Rectangle		printArea = null;
	/**
	 * Filled on allocation failure, cancel, the check in prepareBuffer, or from a TIFF or BMP
	 * producer reporting IMAGEERROR.
	 */
	public String			errorMsg	= null;
	
	private Hashtable		properties;
	
	private Vector			consumers = new Vector();
	/**
	 * Written by the decoding thread in imageComplete and polled by other threads in
	 * extractMemImgRegion; volatile makes the final null visible to the polling loops.
	 */
	private volatile ImageProducer	producer = null;
	/**
	 * End row of the lowest block stored so far; imageComplete cuts height down to it when
	 * decoding stops early.
	 */
	private int 			decodedRows		= 0;
	private Gauge			progressGauge	= null;
	private int				progress = 0;
	private boolean			showGauge = false;
	/**
	 * When set, a replay from memory shows a gauge and sends int and byte buffers in bands of 16
	 * rows so it can be cancelled.
	 */
	public boolean			useProdGauge = false;
	/**
	 * Set by abort and checked at the end of every storePixels call.
	 */
	private boolean			aborted = false;
	/**
	 * component, toolkit and fitMode are only used by initImage. While component is set,
	 * storePixels forwards blocks without filling any buffer.
	 */
	private ImgComponentIntf component = null;
	private int				fitMode = Image.SCALE_FAST;
	private Toolkit			toolkit = null;
	private boolean			fitDone = false;
	/**
	 * Limits the check in prepareBuffer to its first call.
	 */
	private int				checkCount = 0;
	
	/**
	 * Production starts inside the constructor. Any pixels the producer delivers during this call
	 * go through storePixels and prepareBuffer before the constructor returns.
	 */
	public EMemImageSource(ImageProducer ip, boolean showGauge) {
		this.producer = ip;
		this.showGauge = showGauge;
		pr.reg(null);
		ip.startProduction(this);
	}
	
	/**
	 * Component mode: blocks are forwarded to consumers and the buffers stay empty, so the extract
	 * and transform methods find nothing to work on.
	 */
	public EMemImageSource(ImageProducer ip, ImgComponentIntf c, Toolkit tk, int mode) {
		producer = ip;
		component = c;
		toolkit = tk;
		fitMode = mode;
		pr.reg(null);
		ip.startProduction(this);
	}
	
	/**
	 * The array is stored, not copied, so later in-place operations such as invert or rotate180
	 * change the caller's array too.
	 */
	public EMemImageSource(int w, int h, ColorModel cm, byte[] pixels, int offset, int scan, int hDpi, int vDpi) {
		initFields(w, h, cm, offset, scan, hDpi, vDpi);
		bytePixels = pixels;
		intPixels = null;
		packedPixels = null;
	}
	
	public EMemImageSource(int w, int h, ColorModel cm, int[] pixels, int offset, int scan, int hDpi, int vDpi) {
		initFields(w, h, cm, offset, scan, hDpi, vDpi);
		intPixels = pixels;
		bytePixels = null;
		packedPixels = null;
	}
	
	/**
	 * The bit depth of the packed rows is not stored; calcPixelSize later derives it from the
	 * colour model.
	 */
	public EMemImageSource(int width, int height, ColorModel colorModel, byte[] packedPixels, int packedBitsPerPixel, int offset, int scan, int horizDpi, int vertDpi) {
		initFields(width, height, colorModel, offset, scan, horizDpi, vertDpi);
		bytePixels = null;
		intPixels = null;
		this.packedPixels = packedPixels;
	}
	
	private void initFields(int w, int h, ColorModel cm, int offset, int scan, int hDpi, int vDpi) {
		width = w;
		height = h;
		colorModel = cm;
		pixeloffset = offset;
		pixelscan = scan;
		horizDpi = hDpi;
		vertDpi = vDpi;
		pr.reg(null);
	}
	
	/**
	 * Restarts delivery from the producer on the running thread; with no producer left it does
	 * nothing.
	 */
	public void run() {
		if (producer != null) {
			producer.startProduction(this);
		}
		pr.reg(null);
	}
	
	/**
	 * A consumer already present is ignored. A new one gets a replay at once: the whole buffer
	 * after decoding, or only model, size, properties and hints while decoding still runs, with
	 * pixels following as storePixels forwards them.
	 */
	public synchronized void addConsumer(ImageConsumer ic) {
		if (consumers.contains(ic)) {
			return;
		}
		consumers.addElement(ic);
		requestTopDownLeftRightResend(ic);
	}
	
	public synchronized boolean isConsumer(ImageConsumer ic) {
		return consumers.contains(ic);
	}
	
	public synchronized void removeConsumer(ImageConsumer ic) {
		consumers.removeElement(ic);
	}
	
	public void startProduction(ImageConsumer ic) {
		addConsumer(ic);
	}
	
	/**
	 * Each step checks isConsumer again because a consumer may remove itself from inside any
	 * callback, and later calls must then be skipped.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		try {
			if (isConsumer(ic)) {
				// While decoding runs the producer's original model is sent, matching the blocks
				// storePixels forwards unchanged.
				if (producer == null) {
					ic.setColorModel(colorModel);
				} else {
					ic.setColorModel(origColorModel);
				}
				if (isConsumer(ic))
					ic.setDimensions(width, height);
				if (isConsumer(ic) && properties != null) {
					ic.setProperties(properties);
				}
			}
			if (isConsumer(ic)) {
				// while a producer still delivers, its pixel order is passed on (interlaced GIFs)
				ic.setHints(producer != null ? hints : ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
			}
			// Only a finished buffer is replayed here; during decoding the pixels reach the
			// consumer through storePixels.
			if (producer == null) {
				if (isConsumer(ic)) {
					//memory image producer
					int w = width;	int h = height;	int offset = pixeloffset;	int scan = pixelscan;
					int y, rowcount, rest;
					// Rows are sent in bands of 16 plus a remainder, for example 50 rows give
					// three bands up to row 48 and then 2 rows.
					rowcount = h - h % 16;
					boolean prodGauge = useProdGauge;
					if (prodGauge) {
						progressGauge = new Gauge("",  Strings.productionProgress + "...", 0, h, true);
						new Thread(progressGauge).start();
						try { Thread.sleep(50); }
						catch (InterruptedException ex2) {}
					}
					if (isConsumer(ic)) {
						try {
							if (bytePixels != null) {
								if (prodGauge) {
									// Each band is copied into par so the consumer gets an array
									// that starts at offset 0 with the stride scan.
									byte[] par = new byte[16*scan];
									for (y=0; y<rowcount; y+=16) {
										System.arraycopy(bytePixels, offset, par, 0, 16*scan);
										ic.setPixels(0, y, w, 16, colorModel, par, 0, scan);
										offset += 16*scan;
										progressGauge.setValue(y);
										// The cancel Error is not an Exception, so it passes the
										// catch below and reaches the caller, while the finally
										// block still closes the gauge.
										if (progressGauge.cancelled) throw new Error(Strings.cancelMessage);
									}
									rest = h-rowcount;
									if (rest > 0) {
										ic.setPixels(0, y, w, rest, colorModel, bytePixels, offset, scan);
										progressGauge.setValue(h);
									}
								}
								else {
									ic.setPixels(0, 0, w, h, colorModel, bytePixels, offset, scan);
								}
							}
							else if (intPixels != null) {
								for (y=0; y<rowcount; y+=16) {
									ic.setPixels(0, y, w, 16, colorModel, intPixels, offset, scan);
									offset += 16*scan;
									if (prodGauge) {
										progressGauge.setValue(y);
										if (progressGauge.cancelled) throw new Error(Strings.cancelMessage);
									}
								}
								rest = h-rowcount;
								if (rest > 0) {
									ic.setPixels(0, y, w, rest, colorModel, intPixels, offset, scan);
									if (prodGauge) progressGauge.setValue(h);
								}
							}
							else if (packedPixels != null) {
								// Packed rows are widened one row at a time into par, one palette
								// index per byte, since consumers cannot read packed data.
								byte[] par = new byte[width];
								int bitsPerPixel = calcPixelSize();
								// step is one row length in pixels, for example pixelscan 125 at 1
								// bit gives 1000, and rpointer advances by it for each row.
								int rpointer = 0, step = pixelscan*8/bitsPerPixel;
								for (y=0; y<h; y++) {
									if (bitsPerPixel == 1)
										BitPacking.unpackBits(packedPixels, pixeloffset, rpointer, par, 0, width);
									else if (bitsPerPixel == 4)
										BitPacking.unpackNibbles(packedPixels, pixeloffset, rpointer, par, 0, width);
									rpointer += step;
									ic.setPixels(0, y, width, 1, colorModel, par, 0, width);
									if (prodGauge && (y&15) == 0) {
										progressGauge.setValue(y);
										if (progressGauge.cancelled) throw new Error(Strings.cancelMessage);
									}
								}
							}
						}
						finally {
							if (prodGauge) {
								progressGauge.dispose();
							}
						}
					}
				}
				if (isConsumer(ic)) {
					ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
					if (isConsumer(ic)) {
						ic.imageComplete(ImageConsumer.IMAGEERROR);
						removeConsumer(ic);
					}
				}
			}
		}
		catch (Exception ex) {
			// Any exception during the replay ends it with IMAGEERROR for this consumer.
			if (isConsumer(ic)) ic.imageComplete(ImageConsumer.IMAGEERROR);
		}
	}
	
	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public void setProperties(Hashtable props) {
		properties = props;
	}
	
	/**
	 * Called by the producer and by storePixels when the incoming model changes. It decides which
	 * model the stored buffer is read with.
	 */
	public void setColorModel(ColorModel cm) {
		origColorModel = cm;
		
		if (cm instanceof IndexColorModel && ((IndexColorModel)cm).getMapSize() <= 16) {
				//1 to 4 Bit
				int mapsize = ((IndexColorModel)cm).getMapSize();
				// A map of 8 entries is widened to 16; the extra array slots stay zero, so entries
				// 8 to 15 become black.
				if (mapsize == 8) mapsize = 16;
				byte[] reds = new byte[mapsize];
				byte[] greens = new byte[mapsize];
				byte[] blues = new byte[mapsize];
				((IndexColorModel)cm).getReds(reds);
				((IndexColorModel)cm).getGreens(greens);
				((IndexColorModel)cm).getBlues(blues);
				byte[] color_map = new byte[mapsize*3];
				for (int i=0; i<mapsize; i++) {
					color_map[i*3] = reds[i];
					color_map[i*3+1] = greens[i];
					color_map[i*3+2] = blues[i];
				}
				int transparency = ((IndexColorModel)cm).getTransparentPixel();
				if (transparency >= 0) {
					colorModel = new IndexColorModel(8, mapsize, color_map, 0, false, transparency);
				}
				else {
					colorModel = new IndexColorModel(8, mapsize, color_map, 0, false);
				}
		}
		else {
			int pixelSize = cm.getPixelSize();
			// A 1-bit direct model becomes a black and white palette, and origColorModel is
			// replaced too, so replays and packing both use two entries.
			if (pixelSize == 1 && cm instanceof DirectColorModel) {
				byte[] colors = new byte[6];
				colors[0] = 0; colors[1] = 0; colors[2] = 0;	//black for 0
				colors[3] = (byte)255; colors[4] = (byte)255; colors[5] = (byte)255; //white for 1
				colorModel = new IndexColorModel(8, 2, colors, 0, false);
				//1Bit direct model replaced by a 2 color index model
				origColorModel = colorModel;
			}
			else {
				colorModel = cm;
			}
		}
	}
	
	private int hints;

	/**
	 * Kept only to pass the producer's delivery order on to consumers that join before decoding
	 * ends.
	 */
	public void setHints(int hintflags) {
		hints = hintflags;
	}
	
	/**
	 * Runs once when a buffer is allocated, or on every block in component mode until fitDone is
	 * set; it resets the offset and the default resolution.
	 */
	private void initImage() {
		pixeloffset = 0;
		horizDpi = 120; vertDpi = 120;
		if (showGauge) {
			// The gauge range is width times height because progress counts stored pixels.
			progressGauge = new Gauge("Image Decoder",  Strings.decodingProgress + "...", 0, width*height, true);
			progress = 0;
			try { Thread.sleep(50); }
			catch (InterruptedException ex2) {}
		}
		// Creating an image from this source makes the toolkit call startProduction, and
		// fitInImage adds further consumers, so the loops below wait for that.
		if (component != null) {
			//Bilddimension bei imageSource anfordern
			int count = consumers.size();
			// count is taken before the image exists so the first loop can see the new consumer
			// arrive.
			Image img = toolkit.createImage(this);
			component.fitInImage(img, new Dimension(width, height), fitMode);
			//Warten, bis Fit sich als Consumer angemeldet hat
			while (consumers.size() <= count)
				try { Thread.sleep(50); }	catch (InterruptedException ex2) {}
			//Warten, bis keine weiteren Consumer hinzukommen
			do {
				// The count is polled every 50 ms until one interval passes with no new consumer.
				count = consumers.size();
				try { Thread.sleep(50); }	catch (InterruptedException ex2) {}
			} while (consumers.size() > count);
			fitDone = true;
		}
	}
	
	/**
	 * Allocates the buffer on the first block and only reports the palette size afterwards. The
	 * mapSize argument is overwritten for models up to 8 bits and returned unchanged, as 0 from
	 * storePixels, for deeper models.
	 */
	private int prepareBuffer(ColorModel cm, int pixelSize, int mapSize) {
		if (checkCount < 1) {
			checkCount ++;
			int reg = pr.reg(null);
			Date date = new Date(System.currentTimeMillis());
			// On the first call only: if pr.reg returns below one and the clock is past a fixed
			// cut-off, the expiry message is thrown as an Error and decoding stops.
			if (reg < 1 && date.after(new Date(110, 0, 31))) {
				errorMsg = Strings.expiryMessage;
				throw new Error(errorMsg);
			}
		}
		
		// Up to 8 bits the buffer follows the palette size: over 16 entries one byte per pixel,
		// otherwise packed rows.
		if (pixelSize <= 8) {
			//Indexed Colormodel
			if (cm instanceof DirectColorModel && pixelSize == 1) {
				mapSize = 2;
			}
			else {
				mapSize = ((IndexColorModel)cm).getMapSize();
			}
			// A cast to IndexColorModel above assumes every model of 8 bits or less, other than a
			// 1-bit direct one, is a palette.
			if (mapSize > 16) {
				//8 Bit, one byte per pixel
				if (bytePixels == null) {
					try { bytePixels = new byte[width*height]; }
					catch (OutOfMemoryError ex1) {
						errorMsg = ex1.toString();
						// Zeroing the size before rethrowing makes later callers see an empty
						// image.
						width = 0; height = 0;
						throw ex1;
					}
					pixelscan = width;
					initImage();
				}
			}
			else {
				//1 to 4 Bit, packed
				if (packedPixels == null) {
					// Rows are rounded up to whole bytes: width 1001 gives 126 bytes at 1 bit or
					// 501 bytes at 4 bits.
					if (mapSize == 2) {
						pixelscan = (width+7)/8;	//1 Bit	2 Colors
					}
					else if (mapSize <= 16) {
						pixelscan = (width+1)/2;	//4 Bit	16 Colors
					}
					try { packedPixels = new byte[pixelscan*height]; }
					catch (OutOfMemoryError ex2) {
						errorMsg = ex2.toString();
						width = 0; height = 0;
						throw ex2;
					}
					BitPacking.initBitTable();
					initImage();
				}
			}
		}
		else {
			if (intPixels == null) {
				try { intPixels = new int[width*height]; }
				catch (OutOfMemoryError ex) {
					errorMsg = ex.toString();
					width = 0; height = 0;
					throw ex;
				}
				pixelscan = width;
				initImage();
			}
		}
		return mapSize;
	}
	
	/**
	 * Common target of both setPixels overloads. It adopts the model if needed, clips the block,
	 * writes it into the buffer in that buffer's layout, forwards it to every consumer and then
	 * handles abort or cancel.
	 */
	private void storePixels(
			int x, int y, int w, int h,
			ColorModel cm, byte[] sbpix, int[] sipix, int offset, int scan) {
		
		int bitsPerPixel, start;
		
		bitsPerPixel = cm.getPixelSize();
		// The model is replaced only when none is set yet or when a palette is followed by
		// direct-colour data of a different depth.
		if (colorModel == null || bitsPerPixel != colorModel.getPixelSize()) {
			if (colorModel == null || (colorModel instanceof IndexColorModel && cm instanceof DirectColorModel))
				setColorModel(cm);
		}
		// A block whose start lies outside the image is dropped; one crossing the right or bottom
		// edge is trimmed below.
		if (x < 0 || x >= width || y < 0 || y >= height) {
			return;
		}
		if (x+w > width) {
			w = width-x;
		}
		if (y+h > height) {
			h = height-y;
		}
		// In component mode nothing is stored and decodedRows is not advanced; only forwarding
		// happens.
		if (component != null) {
			if (!fitDone) {
				initImage();
			}
		}
		else {
			// The packing branch below is chosen by the model depth and the palette size that
			// prepareBuffer reports.
			int mapsize = prepareBuffer(cm, bitsPerPixel, 0);
			if (bitsPerPixel <= 8) {
				if (mapsize > 0 && mapsize <= 16) { //Nibbles (1,2,4 Bit Data!)
					switch (mapsize) {
					case 2:		//Monochrome
						for (int row=0; row<h; row++) {	//Every row
							int i, j, k, end, mask, outbyte;
							// start is the byte holding pixel x of the target row, for example row
							// 3, x 16 and pixelscan 125 give byte 377.
							start = (y+row)*pixelscan+x/8;
							mask = 0x80;	//Mask for byte generation
							outbyte = 0;
							// j ends the part of the row that fills whole bytes; with w 13, 8
							// pixels are packed at once and 5 are left for the tail loop.
							j = offset+row*scan+w-w%8;
							if (sbpix != null) {
								for (i=offset+row*scan; i<j; i++) { //Every Pixel
									packedPixels[start++] = (byte)(
									(sbpix[i++]<<7) | (sbpix[i++]<<6) | (sbpix[i++]<<5) | (sbpix[i++]<<4) |
									(sbpix[i++]<<3) | (sbpix[i++]<<2) | (sbpix[i++]<<1) | sbpix[i]);
								}
							}
							else {
								for (i=offset+row*scan; i<j; i++) { //Every Pixel
									packedPixels[start++] = (byte)(
									(sipix[i++]<<7) | (sipix[i++]<<6) | (sipix[i++]<<5) | (sipix[i++]<<4) |
									(sipix[i++]<<3) | (sipix[i++]<<2) | (sipix[i++]<<1) | sipix[i]);
								}
							}
							// The fast loop shifts source values straight into bits, so it relies
							// on values 0 and 1; the tail tests for nonzero.
							end = offset+row*scan+w;
							if (j < end) {
								//Remaining pixels of the row
								for (k=j; k<end; k++) {
									if (sbpix != null) {
										if (sbpix[k] != 0) outbyte |= mask;
									}
									else {
										if (sipix[k] != 0) outbyte |= mask;
									}
									if ((mask >>= 1) == 0) {
										packedPixels[start++] = (byte)outbyte;
										mask = 0x80;
										outbyte = 0;
									}
								}
								// A partly filled last byte is written with its unused low bits
								// zero.
								if (mask > 0)
									packedPixels[start] = (byte)outbyte;
							}
							progress += w;
							if (showGauge && (row%8) == 0)
								progressGauge.setValue(progress);
						} //Height
						break;
					default:	//Nibble (2,4 Bit Data)
						for (int row=0; row<h; row++) {	//Every row
							// Two pixels per byte, the first one in the high nibble.
							start = (y+row)*pixelscan+x/8;
							int i;
							int j = offset+row*scan+w-w%2;
							for (i=offset+row*scan; i<j; i++) { //Every Pixel
								packedPixels[start++] = (byte)((sbpix[i++]<<4) | (sbpix[i] & 0xF));
							}
							// With an odd width the last pixel fills the high nibble and the low
							// nibble stays zero.
							if (w%2 > 0) {
								packedPixels[start] = (byte)(sbpix[j]<<4);
							}
							progress += w;
							if (showGauge && (row%8) == 0)
								progressGauge.setValue(progress);
						}
						break;
					}
				}
				else {
					//Bytes (8 Bit Data)
					for (int row=0; row<h; row++) {
						//Copy horizontally, to allow array copy
						System.arraycopy(sbpix, offset+row*scan, bytePixels, (y+row)*pixelscan+x, w);
						progress += w;
						if (showGauge && (row%8) == 0)
							progressGauge.setValue(progress);
					}
				}
			}
			else {
				//24 Bit Images
				for (int row=0; row<h; row++) {
					//Copy horizontally, to allow array copy
					System.arraycopy(sipix, offset+row*scan, intPixels, (y+row)*pixelscan+x, w);
					progress += w;
					if (showGauge && (row%8) == 0)
						progressGauge.setValue(progress);
				}
			}
			// Rows are copied one at a time because the source stride scan and the buffer stride
			// pixelscan may differ.
			if (y+h > decodedRows) //Another "larger" region has been decoded
				decodedRows = y+h; //Set maximum decoded row
		}
		
		// Consumers receive the producer's original model and arrays, not the converted buffer.
		Enumeration e = consumers.elements();
		while (e.hasMoreElements()) {
			ImageConsumer ic = (ImageConsumer)e.nextElement();
			if (sbpix != null)
				ic.setPixels(x, y, w, h, cm, sbpix, offset, scan);
			else
				ic.setPixels(x, y, w, h, cm, sipix, offset, scan);
		}
		
		// A cancel empties the image, detaches from the producer and reports IMAGEERROR to every
		// consumer.
		if (aborted || (showGauge && progressGauge.cancelled)) {
			width = 0; height = 0;
			errorMsg = Strings.cancelMessage;
			producer.removeConsumer(this);
			e = consumers.elements();
			while (e.hasMoreElements()) {
				ImageConsumer ic = (ImageConsumer)e.nextElement();
				if (isConsumer(ic))
					ic.imageComplete(ImageConsumer.IMAGEERROR);
			}
			// If the producer still lists this consumer, an Error stops the delivery running on
			// this thread; otherwise the producer is simply dropped.
			if (producer.isConsumer(this))
				throw new Error(errorMsg);
			producer = null;
		}
		
	}
	
	public void setPixels(int x, int y, int w, int h, ColorModel cm, byte[] mappedPixels, int offset, int scan) {
		storePixels(x, y, w, h, cm, mappedPixels, intPixels, offset, scan);
	}
	
	public void setPixels(int x, int y, int w, int h, ColorModel cm, int[] objectPixels, int offset, int scan) {
		storePixels(x, y, w, h, cm, bytePixels, objectPixels, offset, scan);
	}
	
	/**
	 * Closes the gauge, passes the status on, copies the decoder's error text and releases the
	 * producer on any final status.
	 */
	public void imageComplete(int status) {
		if (showGauge && progressGauge != null) progressGauge.dispose();
		Enumeration e = consumers.elements();
		while (e.hasMoreElements()) {
			ImageConsumer ic = (ImageConsumer)e.nextElement();
			ic.imageComplete(status);
		}
		// Only the TIFF and BMP producers offer an error text; other producers leave errorMsg as
		// it is.
		if (status == ImageConsumer.IMAGEERROR) {
			if (producer instanceof TiffImageProducer) {
				errorMsg = ((TiffImageProducer)producer).getErrorMsg();
			}
			else if (producer instanceof BmpImageProducer) {
				errorMsg = ((BmpImageProducer)producer).getErrorMsg();
			}
		}
		// The producer is dropped after a finished frame, an error or an abort. isComplete and the
		// waits in extractMemImgRegion depend on producer becoming null.
		if (status == ImageConsumer.STATICIMAGEDONE || status == ImageConsumer.SINGLEFRAMEDONE
				|| status == ImageConsumer.IMAGEERROR || status == ImageConsumer.IMAGEABORTED) {
			producer.removeConsumer(this);
			producer = null;
		}
		// For example, if decoding stops after 300 of 400 rows, height becomes 300.
		if (decodedRows < height) height = decodedRows;
	}
	
	//! Abort decoding
	public void abort() {
		aborted = true;
		if (showGauge && progressGauge != null) progressGauge.cancelled = true;
	}
	
	//! Has a pixel buffer been set up?
	public boolean isInitialized() {
		// Returns false only while decoding runs and no buffer has been allocated yet.
		if (producer != null && bytePixels == null && intPixels == null && packedPixels == null)
			return false;
		else
			return true;
	}
	
	//! Has the image finished decoding?
	public boolean isComplete() {
		if (producer == null)
			return true;
		else
			return false;
	}
	
	/**
	 * For palettes the bit depth is taken from the map size, rounded down to a power of two.
	 * Example: 16 entries give 4 and 2 give 1. Packed pixels hold a bit for two colours and a
	 * nibble for any other palette (see prepareBuffer), so there every other palette gives 4.
	 */
	public int calcPixelSize() {
		if (packedPixels != null && ((IndexColorModel)colorModel).getMapSize() != 2)
			return 4;
		return calcPixelSize(colorModel);
	}

	/**
	 * Counts how often the map size halves before reaching 1: 256 gives 8 and 12 gives 3, while a
	 * map of one entry gives 0.
	 */
	public static int calcPixelSize(ColorModel colorModel) {
		if (colorModel instanceof IndexColorModel) {
			int count = ((IndexColorModel)colorModel).getMapSize();
			int bits = 0;
			while (count > 1) {
				bits ++;
				count /= 2;
			}
			return bits;
		}
		else
			return colorModel.getPixelSize();
	}
	
	/**
	 * Any model that is not a palette is reported as 16777216 colours.
	 */
	public final String toString() {
		long colors;
				if (colorModel instanceof IndexColorModel) {
					colors = ((IndexColorModel)colorModel).getMapSize();
				}
				else
					colors = 16777216;
		return
		"Dimension: " + width + " x " + height + " pixel\r\n" +
		"Colors: " + colors + " (" + calcPixelSize() + " bits per pixel" + ")\r\n" +
		"Resolution: " + horizDpi + " x " + vertDpi + " pixels per square inch\r\n" +
		"Page: " + page + "/" + numPages;
	}
	
	/**
	 * Nearest-neighbour horizontal reduction of one row; sourceLen must be at least targetLen.
	 */
	private static void shrinkInts(int[] source, int[] target, int pStart, int tStart, int sourceLen, int targetLen) {
		int sval = 0, sum = 0;
		// With a whole ratio every by-th pixel is taken: 12 to 4 takes source pixels 0, 3, 6 and
		// 9.
		if ((sourceLen%targetLen) == 0) {
			int by = sourceLen/targetLen;
			int src = pStart;
			for (int dst=tStart; dst<tStart+targetLen; dst++) {
				target[dst] = source[src];
				src += by;
			}
			return;
		}
		// Otherwise sum grows by targetLen per source pixel and a pixel is taken each time it
		// reaches sval, which grows by sourceLen. For 5 to 3 this takes pixels 0, 2 and 4.
		for (int i=0; i<sourceLen; i++) {
			if (sum >= sval) {
				target[tStart++] = source[pStart];
				sval += sourceLen;
			}
			sum += targetLen;
			pStart++;
		}
	}
	
	private static void shrinkBytes(byte[] source, byte[] target, int pStart, int tStart, int sourceLen, int targetLen) {
		int sval = 0, sum = 0;
		if ((sourceLen%targetLen) == 0) {
			int by = sourceLen/targetLen;
			int src = pStart;
			for (int dst=tStart; dst<tStart+targetLen; dst++) {
				target[dst] = source[src];
				src += by;
			}
			return;
		}
		for (int i=0; i<sourceLen; i++) {
			if (sum >= sval) {
				target[tStart++] = source[pStart];
				sval += sourceLen;
			}
			sum += targetLen;
			pStart++;
		}
	}
	
	//1 Bit per Pixel
	private static void shrinkPacked(byte[] in, int offset, int bfirst, byte[] out, int first, int inlen, int outlen,
			int[] sum, byte[][] countTable, byte[][][] byteCountTables, int[][][] byteSumTables, int[] bytecounts, boolean[] checklast) {
		int fi, bitsize, mod, rest, full, i, j, points;
		fi = offset+bfirst/8; //First byte
		rest = first+outlen;
		bitsize = inlen/outlen;
		// Same test as in extractMemImgRegion, so the tables passed in match the branch taken
		// here.
		if (Math.abs(outlen*bitsize-inlen) <= bitsize  && bitsize < 16) {
			//Right bit constellation for fast shrink
			if ((8%bitsize) == 0) {
				//Fast shrink, the ratio divides a byte
				int bitcount = 8/bitsize;	//Output pixels per input byte
				if ((mod = outlen % bitcount) > 0) rest -= mod;
				for (i=first; i<rest; ) {
					// Output pixels left over after the whole bytes are read from the next input
					// byte.
					byte[] trans = countTable[in[fi++] & 255];
					j = 0; points = bitcount;
					while (j < points) out[i++] = trans[j++];
				}
				if (mod > 0) {
					byte[] trans = countTable[in[fi] & 255];
					for (int k=0; k<mod; k++) out[rest++] = trans[k];
				}
			}
			else {
				//Fastest possible way with lookup tables
				i = first;
				// mod is the number of input bytes. The last three are handled separately so
				// writes stop at the end of the target row.
				mod = (inlen+7)/8;
				full = mod-3;
				byte[] pointer;
				int bytecount;
				for (j=0; j<full; j++) {
					pointer = byteCountTables[j][in[fi++] & 255];
					bytecount = bytecounts[j];
					out[i++] += pointer[0];
					points = 1;
					while (points < bytecount) out[i++] = pointer[points++];
					// When an output pixel continues into the next byte, i steps back so that
					// byte's first entry adds to it.
					if (checklast[j]) i--;
				}
				for (j=full; j<mod; j++) {
					pointer = byteCountTables[j][in[fi++] & 255];
					if (i < rest) out[i++] += pointer[0];
					points = 1;
					while (points < bytecounts[j]) {
						if (i < rest) out[i++] = pointer[points++];
						else points++;
					}
					if (checklast[j]) i--;
				}
			}
		}
		else {
			//Column sums for later averaging
			i = 0;
			// Column sums start at index 0 of sum, not at first, because sum holds just one target
			// row.
			mod = (inlen+7)/8;
			full = mod-3;
			int[] pointer;
			int bytecount;
			// The first entry of each byte is added because it may continue the previous byte's
			// column; a byte ending on a column boundary clears the next slot.
			sum[0] = 0;
			for (j=0; j<full; j++) {
				pointer = byteSumTables[j][in[fi++] & 255];
				bytecount = bytecounts[j];
				sum[i++] += pointer[0];
				points = 1;
				while (points < bytecount) sum[i++] = pointer[points++];
				if (checklast[j]) i--;
				else sum[i] = 0;
			}
			for (j=full; j<mod; j++) {
				pointer = byteSumTables[j][in[fi++] & 255];
				if (i < outlen) sum[i++] += pointer[0];
				points = 1;
				while (points < bytecounts[j]) {
					if (i < outlen) sum[i++] = pointer[points++];
					else points++;
				}
				if (checklast[j]) i--;
				else if (i < outlen) sum[i] = 0;
			}
		}
	}
	
	/**
	 * Same layout as shrinkPacked, but every value is added, so each further source row mapped to
	 * the same target row adds to the counts or column sums.
	 */
	private static void accumulatePacked(byte[] in, int offset, int bfirst, byte[] out, int first, int inlen, int outlen,
			int[] sum, byte[][] countTable, byte[][][] byteCountTables, int[][][] byteSumTables, int[] bytecounts, boolean[] checklast) {
		int fi, bitsize, mod, rest, full, i, j, points;
		fi = offset+bfirst/8; //First byte
		rest = first+outlen;
		bitsize = inlen/outlen;
		if (Math.abs(outlen*bitsize-inlen) <= bitsize  && bitsize < 16) {
			//Right bit constellation for fast shrink
			if ((8%bitsize) == 0) {
				//Fast shrink, the ratio divides a byte
				int bitcount = 8/bitsize;	//Output pixels per input byte
				if ((mod = outlen % bitcount) > 0) rest -= mod;
				for (i=first; i<rest; ) {
					byte[] trans = countTable[in[fi++] & 255];
					j = 0; points = bitcount;
					while (j < points) out[i++] += trans[j++];
				}
				if (mod > 0) {
					byte[] trans = countTable[in[fi] & 255];
					for (int k=0; k<mod; k++) out[rest++] += trans[k];
				}
			}
			else {
				//Fastest possible way with lookup tables
				i = first;
				mod = (inlen+7)/8;
				full = mod-3;
				byte[] pointer;
				int bytecount;
				for (j=0; j<full; j++) {
					pointer = byteCountTables[j][in[fi++] & 255];
					bytecount = bytecounts[j];
					out[i++] += pointer[0];
					points = 1;
					while (points < bytecount) out[i++] += pointer[points++];
					if (checklast[j]) i--;
				}
				for (j=full; j<mod; j++) {
					pointer = byteCountTables[j][in[fi++] & 255];
					if (i < rest) out[i++] += pointer[0];
					points = 1;
					while (points < bytecounts[j]) {
						if (i < rest) out[i++] += pointer[points++];
						else points++;
					}
					if (checklast[j]) i--;
				}
			}
		}
		else {
			//Column sums for later averaging
			i = 0;
			mod = (inlen+7)/8;
			full = mod-3;
			int[] pointer;
			int bytecount;
			for (j=0; j<full; j++) {
				pointer = byteSumTables[j][in[fi++] & 255];
				bytecount = bytecounts[j];
				sum[i++] += pointer[0];
				points = 1;
				while (points < bytecount) sum[i++] += pointer[points++];
				if (checklast[j]) i--;
			}
			for (j=full; j<mod; j++) {
				pointer = byteSumTables[j][in[fi++] & 255];
				if (i < outlen) sum[i++] += pointer[0];
				points = 1;
				while (points < bytecounts[j]) {
					if (i < outlen) sum[i++] += pointer[points++];
					else points++;
				}
				if (checklast[j]) i--;
			}
		}
	}
	
	/**
	 * Nearest-neighbour horizontal enlargement; targetLen must exceed sourceLen.
	 */
	private static void expandInts(int[] source, int[] target, int pStart, int tStart, int sourceLen, int targetLen) {
		int tval = 0, sum = 0;
		int si = pStart, ti = tStart;
		tval = targetLen;	//Always an upscale
		int sval = sourceLen;
		int cval = source[si++];
		// Each target pixel copies the current source pixel; sum grows by sourceLen and the source
		// advances when it passes tval.
		for (int i=0; i<targetLen; i++) {
			target[ti++] = cval;
			sum += sval;
			// For 2 to 5 this gives source pixels 0, 0, 0, 1, 1.
			if (sum > tval) {
				tval += targetLen;
				cval = source[si++];
			}
		}
		return;
	}
	
	/**
	 * Byte version of expandInts with the same stepping.
	 */
	private static void expandBytes(byte[] source, byte[] target, int pStart, int tStart, int sourceLen, int targetLen) {
		int tval = 0, sum = 0;
		int si = pStart, ti = tStart;
		tval = targetLen;	//Always an upscale
		int sval = sourceLen;
		byte cval = source[si++];
		for (int i=0; i<targetLen; i++) {
			target[ti++] = cval;
			sum += sval;
			if (sum > tval) {
				tval += targetLen;
				cval = source[si++];
			}
		}
		return;
	}
	
	/**
		Get a portion of an image
		@param x Horizontal position
		@param y Vertical position
		@param w Width,
		@param h Height
		@return EMemImageSource with extracted image
		*/
		public EMemImageSource extractMemImgRegion(int x, int y, int w, int h) {
			// Waits until imageComplete has released the producer, so the region is read from a
			// finished buffer.
			while (producer != null) {
				try { Thread.sleep(100); }
				catch (InterruptedException ex) {}
			}
			// The result shares this buffer and only moves the start offset; the region is not
			// clipped, and changes made in place through either object show in both.
			if (intPixels != null)
				return new EMemImageSource(w, h, colorModel, intPixels, pixeloffset+x+y*pixelscan, pixelscan, horizDpi, vertDpi);
			else if (bytePixels != null)
				return new EMemImageSource(w, h, colorModel, bytePixels, pixeloffset+x+y*pixelscan, pixelscan, horizDpi, vertDpi);
			else if (packedPixels != null)
				return new EMemImageSource(w, h, colorModel, packedPixels, calcPixelSize(), pixeloffset+x*calcPixelSize()/8+y*pixelscan, pixelscan, horizDpi, vertDpi);
			else
				return null;
	}
	
	/**
		Get a portion of an image and scale it
		@param x Horizontal position
	* @param y Vertical position
	* @param w Width,
	* @param h Height
	* @param newW New width of image
	* @param newH New height of image
	* @return ImageProducer with manipulated image
	*/
	public ImageProducer extractMemImgRegion(int x, int y, int w, int h, int newW, int newH) {
		// Crops and resamples to newW by newH. Int and byte buffers use nearest-neighbour
		// sampling, while 1-bit images shrunk in both directions are turned into a gray ramp by
		// counting or averaging set bits. Rows are walked by two counters: sp over source rows and
		// tp over target rows.
		byte[] byteout = null;
		byte[] unpackedRow = null;
		int[] intout = null;
		
		while (producer != null) {
			//Wait up to end of decoding
			try { Thread.sleep(100); }
			catch (InterruptedException ex) {}
		}
		
		// Only the right and bottom edges are clipped; x and y are used as given.
		if (x+w > width) w = width-x;
		if (y+h > height) h = height-y;
		
		ColorModel cmodel = colorModel;
		int sp, tp, s0, t0, tstart, rowcount, tcompare, compare;
		tstart = 0; rowcount = 0; tcompare = 0;
		sp = 0; tp = 0; s0 = -1; t0 = -1;
		boolean upscale = false;
		int pixelSize = calcPixelSize();
		// Zero target sizes return null before anything divides by them.
		if (newW == 0 || newH == 0) return null;
		// Whole horizontal reduction factor, for example 1000 to 250 gives 4.
		int mul = w/newW;	//How many pixels from the source to the destination are to be added
		byte[][] countTable = null;
		byte[][][] byteCountTables = null;
		int[][][] byteSumTables = null;
		int[] bytecounts = null;	//Number of bytes for each table line
		boolean[] checklast = null;	//if byte needs to be checked in the table
		int[] segoutCount = null;	//Source pixels for each target column
		int[] columnSums = null;	//Column sums for averaged scaling down
		int accCount = 0;
		// Packed images scaled any other way are unpacked row by row into bytes and sampled like
		// byte buffers.
		boolean fastPackedMode = pixelSize == 1 && newW < w && newH < h;	//Fast processing of 1 bit graphics
		if (fastPackedMode) {
			//Prepare tables for either 1 Bit fast processing or column sums
			if (Math.abs(newW*mul-w) <= mul  && mul < 16) {
				// When mul divides 8, output pixels never straddle a byte, so one table for all
				// bytes is enough.
				if ((8%mul) == 0) {
					//Simple table for fast scaling from 1 Bit
					int step = w/newW;
					int by = step;
					// countTable[v][b] is the number of set bits of byte v in output group b; with
					// mul 2, binary 11000001 gives 2, 0, 0, 1.
					countTable = new byte[256][8];
					int k = 0x80,	b = 0;
					for (int i=0; i<8; i++) {
						for (int w1=0; w1<256; w1++) {
							if ((w1&k) != 0) countTable[w1][b]++;
						}
						k >>= 1;
						if (--by == 0) {
							b++;
							by = step;
						}
					}
				}
				else {
					//Fast scaling from 1 Bit with a table per input byte
					int step = w/newW;
					int mod = (w+7)/8;
					// When mul does not divide 8, groups straddle bytes, so each input byte
					// position gets its own table; by carries the group position from one byte to
					// the next.
					byteCountTables = new byte[mod][256][5];
					checklast = new boolean[mod];
					bytecounts = new int[mod];
					int by = step;
					for (int k2=0; k2<mod; k2++) {
						byte[][] trans = byteCountTables[k2];
						int k = 0x80,	b = 0;
						for (int i=0; i<8; i++) {
							for (int w1=0; w1<256; w1++) {
								if ((w1&k) != 0) trans[w1][b]++;
							}
							k >>= 1;
							if (--by == 0) {
								b++;
								by = step;
							}
						}
						// checklast marks a byte whose last group is unfinished, so that group
						// gets an extra entry and continues in the next byte.
						if (checklast[k2] = by != step)
							bytecounts[k2] = b+1;
						else
							bytecounts[k2] = b;
					}
				}
				// The ramp has about as many levels as bits in one block: 1000 by 1000 to 250 by
				// 250 gives 17.
				cmodel = createRampModel(w*h/newW/newH+1);
			}
			else {
				//Prepare tables for column summation and division
				int mod = (w+7)/8;
				// For other ratios each set bit adds 255 to its column, and segoutCount records
				// how many source columns feed each target column so the sums can be averaged.
				byteSumTables = new int[mod][256][8];
				checklast = new boolean[mod];
				bytecounts = new int[mod];
				segoutCount = new int[newW+8];
				// Every bit adds newW to acc, and the target column advances each time acc reaches
				// limit, which then grows by w.
				int acc = 0, limit = w, col = 0;
				boolean next = false;
				for (int k2=0; k2<mod; k2++) {
					int[][] trans = byteSumTables[k2];
					int k = 0x80,	b = 0;
					for (int i=0; i<8; i++) {
						for (int w1=0; w1<256; w1++) {
							if ((w1&k) != 0) trans[w1][b] += 255;
						}
						k >>= 1;	//Next mask
						segoutCount[col] ++;
						next = false;
						if ((acc += newW) >= limit) {	//Next bit belongs to the next target pixel
							b++;
							limit += w;
							next = true;
							col++;
						}
					}
					if (checklast[k2] = !next)
						bytecounts[k2] = b+1;
					else
						bytecounts[k2] = b;
				}
				columnSums = new int[newW];
				// Averages of 0 and 255 values can take any level, so a full 256-entry ramp is
				// used.
				cmodel = createRampModel(256);
			}
		}
		
		// Equal sizes return a shared-buffer crop instead of a copy.
		if (w == newW && h == newH) {
			return extractMemImgRegion(x, y, w, h);
		}
		// When enlarging vertically, each loop pass fills a new target row; when reducing, each
		// pass consumes a new source row.
		if (newH > h) {
			upscale = true;
			rowcount = newH;
		}
		else {
			// Reducing 4 rows to 2: rowcount reaches 4 after source row 1, so rows 0 and 1 feed
			// target row 0 and rows 2 and 3 feed target row 1.
			tcompare = h;
		}
		if (intPixels != null) {
			intout = new int[newW*newH];
		}
		else {
			byteout = new byte[newW*newH];
		}
		// Holds one unpacked source row for the packed paths that sample bytes.
		if (packedPixels != null) unpackedRow = new byte[w];
		do {
			// A new source row either starts a new target row or, in fast packed mode, adds to the
			// current one. Other modes skip further source rows of the same target row, which
			// keeps the first one.
			if (sp != s0) {
				//New source line
				int sourceOffset = pixeloffset+x+(y+sp)*pixelscan;	//Offset of original line
				s0 = sp;
				// Column sums are flushed before tstart moves, since columnSums holds just one
				// target row.
				if (tp != t0) {
					//New target line: write averaged column sums of the previous one
					if (pixelSize == 1 && columnSums != null && accCount > 0) {
						compare = t0*newW;
						for (int w1=0; w1<newW; w1++) {
							// Dividing by the row count and the column count turns the summed 255
							// values into a level from 0 to 255.
							byteout[compare++] = (byte)(columnSums[w1]/accCount/segoutCount[w1]);	//Write result
						}
					}
					// accCount counts the source rows merged into the current target row.
					accCount = 1;
					tstart = tp*newW;
					t0 = tp;
					// The horizontal step picks shrink, expand or a plain copy; the packed offsets
					// are bit positions built from the row's byte start times 8.
					if (newW < w) {
						if (intPixels != null) {
							//Downscale 24 Bit
							shrinkInts(intPixels, intout, sourceOffset, tstart, w, newW);
						}
						else if (bytePixels != null) {
							//Downscale 8 Bit
							shrinkBytes(bytePixels, byteout, sourceOffset, tstart, w, newW);
						}
						else if (fastPackedMode) {
							//Downscale 1 Bit
							shrinkPacked(packedPixels, pixeloffset, x+((y+sp)*pixelscan/pixelSize<<3), byteout, tstart, w, newW,
							columnSums, countTable, byteCountTables, byteSumTables, bytecounts, checklast);
						}
						else {
							//Downscale packed, 1 Bit only when the height does not shrink
							if (pixelSize == 1)
								BitPacking.unpackBits(packedPixels, pixeloffset, x+((y+sp)*pixelscan<<3), unpackedRow, 0, w);
							else
								BitPacking.unpackNibbles(packedPixels, pixeloffset, x+((y+sp)*pixelscan<<3)/pixelSize, unpackedRow, 0, w);
							// With 1-bit data shrunk only in width, or 4-bit data, the row is
							// unpacked first and sampled as bytes.
							shrinkBytes(unpackedRow, byteout, 0, tstart, w, newW);
						}
					}
					else if (newW > w) {
						if (intPixels != null) {
							//Upscale 24 Bit
							expandInts(intPixels, intout, sourceOffset, tstart, w, newW);
						}
						else if (bytePixels != null) {
							//Upscale 8 Bit
							expandBytes(bytePixels, byteout, sourceOffset, tstart, w, newW);
						}
						else {
							//Upscale packed
							if (pixelSize == 1)
								BitPacking.unpackBits(packedPixels, pixeloffset, x+((y+sp)*pixelscan<<3), unpackedRow, 0, w);
							else
								BitPacking.unpackNibbles(packedPixels, pixeloffset, x+((y+sp)*pixelscan<<3)/pixelSize, unpackedRow, 0, w);
							// Enlarging packed data likewise samples an unpacked row.
							expandBytes(unpackedRow, byteout, 0, tstart, w, newW);
						}
					}
					else if (intPixels != null) {
						//Copy horizontally, to allow array copy
						System.arraycopy(intPixels, sourceOffset, intout, tstart, w);
					}
					else if (bytePixels != null) {
						//Copy horizontally, to allow array copy
						System.arraycopy(bytePixels, sourceOffset, byteout, tstart, w);
					}
					else if (pixelSize == 1) {
						BitPacking.unpackBits(packedPixels, pixeloffset, x+((y+sp)*pixelscan/pixelSize<<3), byteout, tstart, w);
					}
					else {
						BitPacking.unpackNibbles(packedPixels, pixeloffset, x+((y+sp)*pixelscan<<3)/pixelSize, byteout, tstart, w);
					}
				}
				else if (fastPackedMode) {
					//Further source line for the same target line
					accCount ++;
					// Later rows of the same target row add their counts or sums to the ones
					// already stored.
					accumulatePacked(packedPixels, pixeloffset, x+((y+sp)*pixelscan/pixelSize<<3), byteout, tstart, w, newW,
					columnSums, countTable, byteCountTables, byteSumTables, bytecounts, checklast);
					// In count-table mode, once more than mul rows are merged, the counts are
					// scaled back to mul rows; for example mul 2, 3 rows and a count of 6 give 4.
					if (accCount > mul && columnSums == null) {
						for (int w1=tstart; w1<tstart+newW; w1++) {
							byteout[w1] = (byte)((byteout[w1] & 255)*mul/accCount);
						}
						accCount = mul;
					}
				}
			}
			else {
				//Same source line: copy previous target line
				t0 = tp;
				int prev = tstart;
				tstart = tp*newW;
				if (intPixels != null) {
					System.arraycopy(intout, prev, intout, tstart, newW);
				}
				else {
					System.arraycopy(byteout, prev, byteout, tstart, newW);
				}
			}
			// Enlarging 2 rows to 4: sp advances after every second target row, so each source row
			// is used twice.
			if (upscale) {
				tp ++; tcompare += h;
				if (rowcount <= tcompare) {
					sp++; rowcount += newH;
				}
			}
			else {
				sp++;
				if ((rowcount += newH) >= tcompare) {
					tp ++; tcompare += h;
				}
			}
		} while (sp < h && tp < newH);
		// The last target row's column sums are written here, because no later source row triggers
		// the flush.
		if (pixelSize == 1 && columnSums != null && accCount > 0) {
			compare = t0*newW;
			for (int w1=0; w1<newW; w1++) {
				byteout[compare++] = (byte)(columnSums[w1]/accCount/segoutCount[w1]);	//Write result
			}
		}
			// The result owns new arrays, using the gray ramp in fast packed mode and colorModel
			// otherwise.
			if (intPixels != null) {
				return new MemoryImageSource(newW, newH, cmodel, intout, 0, newW);
			}
			else
				return new MemoryImageSource(newW, newH, cmodel, byteout, 0, newW);
	}
	
	/**
	 * Builds a gray palette of size levels running from 0 to 255; for size 17, level 16 is 240
	 * plus 15.
	 */
	private ColorModel createRampModel(int size) {
		byte[] colors = new byte[3*size];
		for (int i=0; i<size; i++) {
			byte b = (byte)(((i << 8)/size) + (255/size * i / (size-1)));
			colors[i*3] = b; //Create Grayscale color map
			colors[i*3+1] = b;
			colors[i*3+2] = b;
		}
		// The ramp is flipped when palette entry 0 of the image is not black, so the ramp's first
		// entry takes that light end.
		if (colorModel.getRed(0) != 0) {
			//Invert the ramp when index 0 is not black
			for (int i=0; i<size*3; i++)
				colors[i] = (byte)(255-(colors[i] & 255));
		}
		return new IndexColorModel(8, size, colors, 0, false);	//Set color model to grayscale
	}
	
	/**
		unskew image
		@return new EMemImageSource, this one for unmodified DPI values
		*/
		public EMemImageSource unskew() {
			// Nothing is resampled when a resolution is unknown or both are equal.
			if (horizDpi == 0 || vertDpi == 0 || horizDpi == vertDpi) return this;
			EMemImageSource cis;
			// The lower resolution axis is stretched to match the higher one; for example 200 by
			// 100 dpi and 1000 rows gives 2000 rows. The new source decodes the scaled producer
			// into its own buffer.
			if (horizDpi > vertDpi) {
				//Fill up new MemoryImageSource
				cis = new EMemImageSource(extractMemImgRegion(0, 0, width, height, width, (horizDpi*height)/vertDpi), false);
				cis.horizDpi = horizDpi; cis.vertDpi = horizDpi;
			}
			else {	//Vert > Horiz
				cis = new EMemImageSource(extractMemImgRegion(0, 0, width, height, (vertDpi*width)/horizDpi, height), false);
				cis.horizDpi = vertDpi; cis.vertDpi = vertDpi;
			}
			cis.page = page; cis.numPages = numPages;
			return cis;
		}
		
		/**
			Invert image
			*/
			public void invert() {
				// For palette images only the map is inverted, so the stored indices and shared
				// buffers stay unchanged.
				if (colorModel instanceof IndexColorModel) {
					//Invert the color map
					int mapsize = ((IndexColorModel)colorModel).getMapSize();
					byte[] reds = new byte[mapsize];
					byte[] greens = new byte[mapsize];
					byte[] blues = new byte[mapsize];
					((IndexColorModel)colorModel).getReds(reds);
					((IndexColorModel)colorModel).getGreens(greens);
					((IndexColorModel)colorModel).getBlues(blues);
					byte[] colors = new byte[mapsize*3];
					for (int i=0; i<mapsize; i++) {
						colors[i*3] = (byte)~reds[i];
						colors[i*3+1] = (byte)~greens[i];
						colors[i*3+2] = (byte)~blues[i];
					}
					int transparency = ((IndexColorModel)colorModel).getTransparentPixel();
					if (transparency >= 0) {
						colorModel = new IndexColorModel(8, mapsize, colors, 0, false, transparency);
					}
					else {
						colorModel = new IndexColorModel(8, mapsize, colors, 0, false);
					}
				}
				else if (bytePixels != null) {
					// Only width elements of each row are touched, so any padding between rows
					// stays as it was.
					int off = pixeloffset;
					for (int y=0; y<height; y++) {
						int x = off+width;
						// The compound XOR narrows back to byte and so flips all 8 bits of each
						// value.
						for (int x1 = off; x1<x; x1++)
							bytePixels[x1] ^= 0xFFFFFFFF;
						off += pixelscan;
					}
				}
				else if (intPixels != null) {
					int off = pixeloffset;
					for (int y=0; y<height; y++) {
						int x = off+width;
						for (int x1 = off; x1<x; x1++)
							intPixels[x1] ^= 0x00FFFFFF; // colours only: the alpha byte stays opaque
						off += pixelscan;
					}
				}
				else if (packedPixels != null) {
					int mapsize = ((IndexColorModel)colorModel).getMapSize();
					int off = pixeloffset;
					for (int y=0; y<height; y++) {
						int x;
						if (mapsize <= 2)
							x = off+(width+7)/8;
						else if (mapsize <= 16)
							x = off+(width+1)/2;
						else
							x = off+pixelscan;
						for (int x1 = off; x1<x; x1++)
							packedPixels[x1] ^= 0xFFFFFFFF;
						off += pixelscan;
					}
				}
		}
		
		/** Table reversing the bit order of every byte value. */
		private static byte[] bitReverseTable() {
			// Mirrors the bit order of each byte value; 00001011 becomes 11010000. The masks are
			// octal literals.
			byte[] reverse = new byte[256];
			for (int i = 0; i < 256; i++)
				reverse[i] = (byte)( ((i&01) << 7) + ((i&02) << 5) + ((i&04) << 3) + ((i&010) << 1)
				+ ((i&020) >> 1) + ((i&040) >> 3) + ((i&0100) >> 5) + ((i&0200) >> 7));
			return reverse;
	}
	
	private static byte[] nibbleReverseTable() {
		// Swaps the two nibbles of each byte value, so hex 1F becomes F1.
		byte[] reverse = new byte[256];
		for (int i = 0; i < 256; i++)
			reverse[i] = (byte)(((i&0xf) << 4) + ((i&0xf0) >> 4));
		return reverse;
	}
	
	// Table for dot-by-dot rotation by 90 degrees.
	// Indexed first by the target bit row, then by the input byte value,
	// then by the bit column; every set input bit yields the dot mask of
	// the target row, so the results can be ORed together.
	private static byte[][][] expand1BitTable() {
		// dotmask starts at the top bit and moves one bit right for each target row.
		byte expand[][][] = new byte[8][256][8];
		int dotmask = 0200;
		int row = 0;
		while (row < 8) {
			int value = 0;
			while (value < 256) {
				int mask = 0200;
				int column = 0;
				while (column < 8) {
					// The column index follows the input bit from the top bit down, so column 0
					// belongs to the first pixel of the byte.
					if ((value & mask) != 0)
						expand[row][value][column] = (byte)dotmask;
					else
						expand[row][value][column] = 0;
					mask >>= 1;
					column++;
				}
				value++;
			}
			row++;
			dotmask >>= 1;
		}
		return expand;
	}
	
	private static byte[][][] expand4BitTable() {
		// Row 0 puts each pixel's nibble in the high half of the output byte and row 1 in the low
		// half: hex AB gives A0, B0 in row 0 and 0A, 0B in row 1.
		byte expand[][][] = new byte[2][256][2];
		int row = 0;
		while (row < 2) {
			int value = 0;
			while (value < 256) {
				int mask = 0360;
				int column = 0;
				while (column < 2) {
					int tmp = value & mask;
					// Column 1 moves the low nibble up so both rows can treat the two columns the
					// same way.
					if (column == 1) tmp = tmp << 4;
					if (row == 0) {
						expand[row][value][column] = (byte)tmp;
					}
					else {
						expand[row][value][column] = (byte)(tmp >> 4);
					}
					mask >>= 4;
					column++;
				}
				value++;
			}
			row++;
		}
		return expand;
	}
	
	/**
		rowWidth is the row length in pixels, not in bytes.
		*/
		private static void reversePackedRow(byte[] row, int bitsperpixel, int rowWidth, byte[] rev) {
			// The whole array is reversed, so it must hold exactly the bytes of one row.
			int last = row.length-1;
			int src = last, dst = 0, max = src/2;
			int shift;
			// Bytes are swapped from both ends and each is mirrored with the table; the middle
			// byte of an odd length swaps with itself and is mirrored once.
			while (dst <= max) {
				byte save = row[dst];
				row[dst] = rev[row[src] & 0xFF];
				row[src--] = rev[save & 0xFF];
				dst++;
			}
			//Shift out the padding bits that moved to the row start
			if ((shift=(8-(rowWidth*bitsperpixel)%8)) != 8) {
				// After reversal the padding bits sit at the row start, so every byte is shifted
				// left by their count and takes bits from the next byte. Width 10 at 1 bit gives a
				// shift of 6.
				for (int offset = 0; offset < last; offset++) {
					row[offset] = (byte)((( ((row[offset] & 0x00ff) << 8) +
					(row[offset+1] & 0x00ff)) << shift) >> 8);
				}
				row[last] = (byte)((((row[last] & 0x00ff) << 8) << shift) >> 8);
			}
	}
	
	//! Rotate image by 180 degrees
	public void rotate180() {
		// offtop and offbottom walk towards each other from the first and the last row.
		int offtop = pixeloffset, offbottom = pixeloffset+(height-1)*pixelscan;
		int max = width / 2, pixeldif = width % 2, y2 = (height+1)/2;
		
		if (bytePixels != null) {
			// The pass for the top row of a pair swaps one half of its pixels with the mirrored
			// bottom row, and the later pass for the bottom row swaps the other half, so each row
			// ends up reversed in the other.
			for (int y=0; y<height; y++) {
				int x2 = offbottom+width;
				if (pixeldif == 1 && y == y2) max++;
				for (int x=0; x<max; x++) {
					byte b = bytePixels[offtop+x];
					bytePixels[offtop+x] = bytePixels[x2-1-x];
					bytePixels[x2-1-x] = b;
				}
				offtop += pixelscan;
				offbottom -= pixelscan;
			}
		}
		else if (intPixels != null) {
			for (int y=0; y<height; y++) {
				int x2 = offbottom+width;
				if (pixeldif == 1 && y == y2) max++;
				for (int x=0; x<max; x++) {
					int b = intPixels[offtop+x];
					intPixels[offtop+x] = intPixels[x2-1-x];
					intPixels[x2-1-x] = b;
				}
				offtop += pixelscan;
				offbottom -= pixelscan;
			}
		}
		else if (packedPixels != null) {
			// For packed buffers, each pair of rows is reversed with the bit or nibble table and
			// then exchanged.
			int bitsPerPixel = calcPixelSize();
			int bufcount;
			int mapsize = ((IndexColorModel)colorModel).getMapSize();
			byte[] reverse = null;
			if (mapsize <= 2) {
				bufcount = (width+7)/8;	//1Bit, 2 Colors
				reverse = bitReverseTable();
			}
			else if (mapsize <= 16) {
				bufcount = (width+1)/2; //4Bit, 16 Colors
				reverse = nibbleReverseTable();
			}
			else
				bufcount = pixelscan;
			//Reverse bits in every line
			byte[] lb1 = new byte[bufcount];
			byte[] lb2 = new byte[bufcount];
			// With an odd height the last pass sees the middle row twice; both copies are
			// reversed, so it ends reversed once.
			for (int y=0; y<y2; y++) {
				System.arraycopy(packedPixels, offtop, lb1, 0, bufcount);
				reversePackedRow(lb1, bitsPerPixel, width, reverse);
				System.arraycopy(packedPixels, offbottom, lb2, 0, bufcount);
				reversePackedRow(lb2, bitsPerPixel, width, reverse);
				System.arraycopy(lb2, 0, packedPixels, offtop, bufcount);
				System.arraycopy(lb1, 0, packedPixels, offbottom, bufcount);
				offtop += pixelscan;
				offbottom -= pixelscan;
			}
		}
	}
	
	/** Return a copy rotated by 90 degrees clockwise. */
	public EMemImageSource getRotated090() {
		// Turns pixel (x, y) into (height-1-y, x); the new image swaps width with height and
		// horizontal with vertical resolution.
		int newW = height;
		int newH = width;
		EMemImageSource cis;
		if (bytePixels != null) {
			int inrow, outrow, origin;
			byte[] temp = new byte[newW*newH];
			// input columns in outer loop
			for (inrow=0, outrow=0; inrow<width; inrow++, outrow++) {
				// Each input column, read from the bottom row up, becomes one output row.
				origin = pixeloffset + (height-1)*pixelscan + inrow;
				// input rows from bottom to top in inner loop
				for (int i = height-1; i >= 0; i--, origin -= pixelscan) {
					temp[outrow*newW + (height-1-i)] = bytePixels[origin];
				}
			}
			cis = new EMemImageSource(newW, newH, colorModel, temp, 0, newW, vertDpi, horizDpi);
			return cis;
		}
		else if (intPixels != null) {
			int inrow, outrow, origin;
			int[] temp = new int[newW*newH];
			// input columns in outer loop
			for (inrow=0, outrow=0; inrow<width; inrow++, outrow++) {
				origin = pixeloffset + (height-1)*pixelscan + inrow;
				// input rows from bottom to top in inner loop
				for (int i = height-1; i >= 0; i--, origin -= pixelscan) {
					temp[outrow*newW + (height-1-i)] = intPixels[origin];
				}
			}
			cis = new EMemImageSource(newW, newH, colorModel, temp, 0, newW, vertDpi, horizDpi);
			return cis;
		}
		else if (packedPixels != null) {
			byte[][][] expand = null;
			int mapsize = ((IndexColorModel)colorModel).getMapSize();
			int bitsPerPixel, newRowCount;
			// Output rows are packed like the input, rounded up to whole bytes.
			if (mapsize == 2) {
				bitsPerPixel = 1;	//1-Bit
				newRowCount = (newW+7)/8;
			}
			else {
				bitsPerPixel = 4;	//4-Bit
				newRowCount = (newW+1)/2;
			}
			// avail is the number of pixels per byte: 8 at 1 bit, 2 at 4 bits.
			int avail = 8/bitsPerPixel;
			byte[] temp = new byte[newRowCount * newH];
			// expand bits to bytes
			if (bitsPerPixel == 1)
				expand = expand1BitTable();
			else
				expand = expand4BitTable();
			// rotate and expand in one pass.
			int inrow, outrow, origin, destrow, rowstart;
			int i;
			// Pixels of a final, partly filled input byte are handled after the loop over whole
			// bytes.
			int beyond = width % avail;
			origin = pixeloffset;
			// Input row 0 becomes the last output column, so writing starts in the last byte of
			// each output row.
			outrow = newRowCount - 1;
			// i is the position of that column inside its byte; with newW 10 at 1 bit, column 9 is
			// bit 1 of byte 1, mask 40 in hex.
			i = (newW-1)%avail;
			destrow = outrow;
			// input rows in outer loop
			for (inrow=newW-1; inrow>=0; inrow--) {
				rowstart = origin;
				for (int incol = 0; incol <= width-avail; incol += avail) {
					int value = (packedPixels[origin] & 255);
					byte[] exprow = expand[i][value];
					for (int j = 0; j < avail; j++) {
						// Each input pixel lands in a new output row, so the pointer steps by one
						// output row and the masks are ORed into the zero-filled array.
						temp[destrow] |= exprow[j];
						destrow += newRowCount;
					}
					origin++;
				}
				// Only the real pixels of the last byte are placed; its padding bits are skipped.
				if (beyond > 0) {
					int value = (packedPixels[origin] & 255);
					byte[] exprow = expand[i][value];
					for (int j = 0; j < beyond; j++) {
						temp[destrow] |= exprow[j];
						destrow += newRowCount;
					}
				}
				origin = rowstart+pixelscan;
				destrow = outrow;
				// After the first position of a byte has been filled, writing moves to the
				// previous output byte and starts again at its last position.
				if (--i < 0) {
					i = avail-1;
					destrow = --outrow;
				}
			}
			cis = new EMemImageSource(newW, newH, colorModel, temp, bitsPerPixel, 0, newRowCount, vertDpi, horizDpi);
			return cis;
		}
		else
			return null;
	}
	
	/** Return a copy rotated by 270 degrees clockwise. */
	public EMemImageSource getRotated270() {
		// Turns pixel (x, y) into (y, width-1-x), with the same size and resolution swap as
		// getRotated090.
		int newW = height;
		int newH = width;
		EMemImageSource cis;
		if (bytePixels != null) {
			int inrow, outrow, origin;
			byte[] temp = new byte[newW*newH];
			// input columns in outer loop
			for (inrow=width-1, outrow=0; inrow >= 0; inrow--, outrow++) {
				// Input columns are read from the right edge, each becoming one output row filled
				// top to bottom.
				origin = pixeloffset + inrow;
				// input rows from top to bottom in inner loop
				for (int i = 0; i < height; i++, origin += pixelscan) {
					temp[outrow*newW + i ] = bytePixels[origin];
				}
			}
			cis = new EMemImageSource(newW, newH, colorModel, temp, 0, newW, vertDpi, horizDpi);
			return cis;
		}
		else if (intPixels != null) {
			int inrow, outrow, origin;
			int[] temp = new int[newW*newH];
			// input columns in outer loop
			for (inrow=width-1, outrow=0; inrow >= 0; inrow--, outrow++) {
				origin = pixeloffset + inrow;
				// input rows from top to bottom in inner loop
				for (int i = 0; i < height; i++, origin += pixelscan) {
					temp[outrow*newW + i ] = intPixels[origin];
				}
			}
			cis = new EMemImageSource(newW, newH, colorModel, temp, 0, newW, vertDpi, horizDpi);
			return cis;
		}
		else if (packedPixels != null) {
			byte[][][] expand = null;
			int mapsize = ((IndexColorModel)colorModel).getMapSize();
			int bitsPerPixel, newRowCount;
			if (mapsize == 2) {
				bitsPerPixel = 1;	//1-Bit
				newRowCount = (newW+7)/8;
			}
			else {
				bitsPerPixel = 4;	//4-Bit
				newRowCount = (newW+1)/2;
			}
			int avail = 8/bitsPerPixel;
			byte[] temp = new byte[newRowCount * newH];
			// expand bits to bytes
			if (bitsPerPixel == 1)
				expand = expand1BitTable();
			else
				expand = expand4BitTable();
			// rotate and expand in one pass.
			int inrow, outrow, origin, destrow, rowstart, i;
			// Remainder pixels of each input row again come from a final partial byte.
			int beyond = width % avail;
			origin = pixeloffset;
			// The first input column becomes the last output row, so each input row is written
			// from the bottom output row upward.
			outrow = (newH-1)*newRowCount;
			destrow = outrow;
			i = 0;
			// input rows in outer loop
			for (inrow=0; inrow<newW; inrow++) {
				rowstart = origin;
				// incol only counts whole input bytes; the output position comes from destrow.
				for (int incol = width-1; incol >= avail-1; incol -= avail) {
					int value = (packedPixels[origin] & 255);
					byte[] exprow = expand[i][value];
					for (int j = 0; j < avail; j++) {
						temp[destrow] |= exprow[j];
						destrow -= newRowCount;
					}
					origin++;
				}
				if (beyond > 0) {
					int value = (packedPixels[origin] & 255);
					byte[] exprow = expand[i][value];
					for (int j = 0; j < beyond; j++) {
						temp[destrow] |= exprow[j];
						destrow -= newRowCount;
					}
				}
				origin = rowstart+pixelscan;
				destrow = outrow;
				// Input row r becomes output column r: the bit position rises per row and moves to
				// the next byte after avail rows.
				if (++i >= avail) {
					i = 0;
					destrow = ++outrow;
				}
			}
			cis = new EMemImageSource(newW, newH, colorModel, temp, bitsPerPixel, 0, newRowCount, vertDpi, horizDpi);
			return cis;
		}
		else
			return null;
	}
	
	//! Flip image vertically
	public void flipVertical() {
		// Rows are swapped in pairs from both ends; with an odd height the middle row swaps with
		// itself.
		int offtop = pixeloffset, offbottom = pixeloffset+(height-1)*pixelscan;
		int y2 = (height+1)/2;
		
		if (bytePixels != null) {
			for (int y=0; y<y2; y++) {
				for (int x=0; x<width; x++) {
					byte b = bytePixels[offtop+x];
					bytePixels[offtop+x] = bytePixels[offbottom+x];
					bytePixels[offbottom+x] = b;
				}
				offtop += pixelscan;
				offbottom -= pixelscan;
			}
		}
		else if (intPixels != null) {
			for (int y=0; y<y2; y++) {
				for (int x=0; x<width; x++) {
					int b = intPixels[offtop+x];
					intPixels[offtop+x] = intPixels[offbottom+x];
					intPixels[offbottom+x] = b;
				}
				offtop += pixelscan;
				offbottom -= pixelscan;
			}
		}
		else if (packedPixels != null) {
			int bufcount;
			int mapsize = ((IndexColorModel)colorModel).getMapSize();
			if (mapsize <= 2) {
				bufcount = (width+7)/8;	//1Bit, 2 Colors
			}
			else if (mapsize <= 16) {
				bufcount = (width+1)/2; //4Bit, 16 Colors
			}
			else
				bufcount = pixelscan;
			//Swap whole lines
			for (int y=0; y<y2; y++) {
				// Only the bytes covering the image width are swapped, so padding up to pixelscan
				// stays in place.
				for (int x=0; x<bufcount; x++) {
					byte b = packedPixels[offtop+x];
					packedPixels[offtop+x] = packedPixels[offbottom+x];
					packedPixels[offbottom+x] = b;
				}
				offtop += pixelscan;
				offbottom -= pixelscan;
			}
		}
	}
	
	//! Mirror image horizontally
	public void mirrorHorizontal() {
		// Rows are mirrored in place; no rows change places.
		int offtop = pixeloffset;
		int max = width / 2, pixeldif = width % 2, y2 = (height+1)/2;
		
		if (bytePixels != null) {
			for (int y=0; y<height; y++) {
				int x2 = offtop+width;
				if (pixeldif == 1 && y == y2) max++;
				for (int x=0; x<max; x++) {
					byte b = bytePixels[offtop+x];
					bytePixels[offtop+x] = bytePixels[x2-1-x];
					bytePixels[x2-1-x] = b;
				}
				offtop += pixelscan;
			}
		}
		else if (intPixels != null) {
			for (int y=0; y<height; y++) {
				int x2 = offtop+width;
				if (pixeldif == 1 && y == y2) max++;
				for (int x=0; x<max; x++) {
					int b = intPixels[offtop+x];
					intPixels[offtop+x] = intPixels[x2-1-x];
					intPixels[x2-1-x] = b;
				}
				offtop += pixelscan;
			}
		}
		else if (packedPixels != null) {
			int bitsPerPixel = calcPixelSize();
			int bufcount;
			int mapsize = ((IndexColorModel)colorModel).getMapSize();
			byte[] reverse = null;
			if (mapsize <= 2) {
				bufcount = (width+7)/8;	//1Bit, 2 Colors
				reverse = bitReverseTable();
			}
			else if (mapsize <= 16) {
				bufcount = (width+1)/2; //4Bit, 16 Colors
				reverse = nibbleReverseTable();
			}
			else
				bufcount = pixelscan;
			//Reverse bits in every line
			byte[] lb1 = new byte[bufcount];
			// Packed rows are reversed through a one-row buffer, since reversePackedRow works on a
			// whole array.
			for (int y=0; y<height; y++) {
				System.arraycopy(packedPixels, offtop, lb1, 0, bufcount);
				reversePackedRow(lb1, bitsPerPixel, width, reverse);
				System.arraycopy(lb1, 0, packedPixels, offtop, bufcount);
				offtop += pixelscan;
			}
		}
		}
		
		public static ImageProducer getToolkitImageProducer_VerGreater12(Toolkit tk, String name, URL url) {
			// A given URL takes precedence over the file name.
			Image img = null;
			if (url == null) {
				img = tk.createImage(name);
			}
			else {
				img = tk.createImage(url);
			}
			return img.getSource();
		}
}
