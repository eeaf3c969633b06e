/*
 * Decodes TIFF images from a local file, a downloaded URL or a byte array into AWT pixels. It
 * delivers them either whole, as a memory image source, or row by row to registered
 * ImageConsumers. Every read goes through readHeaderAndPages, which finds an embedded header,
 * fixes the byte order, walks the IFD chain to the requested page and fills an ImageInfo with
 * size, resolution, color model and strip layout. decodeImage then reads the strips with the
 * decoder chosen by the compression value. The low-level readers switch on fromFile between a
 * RandomAccessFile and a PositionedByteStream. Tags, strip arrays, byte order and base offset are
 * instance fields shared by every step, so header parsing must come before decoding, consumer
 * decodes are serialized on decodeLock, and each newly added consumer is served on its own thread.
 */
package pixmap.image.tiff;

import ach.Gauge;
import ach.Strings;
import app.file.FileIo;
import app.file.pr;
import ach.image.BitPacking;
import ach.image.DecoderException;
import ach.image.EMemImageSource;
import ach.image.ImageInfo;
import ach.image.RasterRows;
import ach.image.UnknownFileFormatException;

import com.sun.media.jai.codec.ByteArraySeekableStream;

import java.awt.AWTException;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

public class TiffImageProducer implements ImageProducer, Runnable {

   /**
    * Byte size of each TIFF field type, indexed by the entry's type code; readIfd drops entries
    * whose type is outside 0..5. Type 2 counts as zero, so readIfd never adds baseOffset to an
    * ASCII entry and readAscii adds it itself. A rational (type 5) counts as eight bytes, so even
    * a single rational is stored outside the value field.
    */
   private static final byte[] TYPE_SIZES = {0, 1, 0, 2, 4, 8};

   /**
    * Entries of the IFD last read by readIfd. Only the first tagCount slots are valid, since
    * dropped entries shorten tagCount without shrinking the array.
    */
   private IfdEntry[] tags;
   private int tagCount = 0;
   /**
    * While pages are counted it steps along the chain; afterwards it is set back to the first IFD.
    */
   private int ifdOffset = 0;   //current offset to currently used array of IFD's
   /**
    * Absolute position of the next IFD to read, already including baseOffset once the page loop
    * has adjusted it; zero ends the chain.
    */
   private int nextIfdOffset = 0;
   /**
    * Position of the TIFF header inside a larger file, zero for a plain TIFF; IFD pointers and
    * strip offsets read from the data are shifted by it.
    */
   private int baseOffset = 0;
   /**
    * Byte order for every multi-byte read. readHeaderAndPages forces little-endian while probing
    * the first word and then sets it from the byte-order word.
    */
   private boolean littleEndian = true;
   private RandomAccessFile file = null;
   private PositionedByteStream stream = null;
   private boolean fromFile = true;  //true if file, false if stream
   /**
    * Rows in each strip, clamped by readTagAttributes so that an out-of-range value becomes the
    * image height; when the tag is missing, the value left by an earlier read is kept.
    */
   private int rowsPerStrip;
   /**
    * Strips in one sample plane: the height divided by rowsPerStrip, rounded up.
    */
   private int stripsPerImage;
   /**
    * Strip byte counts and file positions, indexed from 1 with slot 0 unused; with separate
    * planes, the strips of plane p start at index stripsPerImage * p + 1.
    */
   private int[] stripByteCounts;
   private int[] stripOffsets;
   /**
    * Orientation tag value, 1 when absent. buildProducer maps 2, 3, 4, 6 and 8 onto mirror or
    * rotate operations and leaves other values as read.
    */
   private int orientation = 1;
   /**
    * Bit order of packed data; a value of 2 sends uncompressed and PackBits rows through
    * reverseBitOrder, and the fax decoder receives the value as is.
    */
   private short fillOrder;

   /**
    * Source remembered for consumer mode; loadImageInfo opens filePath only when neither a URL nor
    * a byte array is set.
    */
   private String filePath = null;
   private URL sourceUrl = null;
   private byte[] sourceBytes = null;
   /**
    * Page to decode, counted from 1; the constructors keep 1 for a zero or negative index.
    */
   private int pageIndex = 1;

   /**
    * Registered consumers. The decoder checks membership before sending each row, so
    * removeConsumer stops delivery at the next row.
    */
   private Vector consumers = new Vector();
   /**
    * Hand-off slot between addConsumer and run: set to the new consumer, then cleared by the
    * decoding thread once it has taken it.
    */
   private ImageConsumer activeConsumer = null;
   /**
    * Held by run around each consumer decode, because file, stream, tags and strip arrays are
    * instance fields that a second decode running at the same time would overwrite.
    */
   private Object decodeLock = new Object();
   private InputStream inputStream = null;
   /**
    * Text of the last exception caught while serving a consumer, returned by getErrorMsg.
    */
   private String errorMsg = null;

   /**
    * Maps each byte value to its bit-reversed value; built once in the static block.
    */
   private static byte[] bitReverseTable;
   /**
    * Static, so it is shared by all instances and overwritten by every constructor and every
    * header parse; a value below 1 enables the expiry check in readHeaderAndPages.
    */
   private static int regStatus = -1;
   private static String warningPrefix = "Warning: TIFF header contains invalid ";


   /**
    * Producer with no source set, used by the static getImageProducer helpers, which pass the
    * source straight to the reading methods.
    */
   public TiffImageProducer() {
      super();
      //refreshes the shared registration status
      regStatus = pr.reg(null);
   }

   /**
    * Sets up consumer-mode decoding of a file path or URL; in loadImageInfo a non-null srcUrl
    * takes precedence over filePath.
    */
   public TiffImageProducer(URL srcUrl, String filePath, int imageIndex) {
      super();
      this.filePath = filePath;
      sourceUrl = srcUrl;
      sourceBytes = null;
      if (imageIndex > 0) {
         pageIndex = imageIndex;
      }

      //refreshes the shared registration status
      regStatus = pr.reg(null);
   }

   /**
    * Sets up consumer-mode decoding of an in-memory TIFF; the array is wrapped in a new
    * PositionedByteStream for each decode.
    */
   public TiffImageProducer(byte[] bytes, int imageIndex) {
      super();
      filePath = null;
      sourceUrl = null;
      sourceBytes = bytes;
      if (imageIndex > 0) {
         pageIndex = imageIndex;
      }

      //refreshes the shared registration status
      regStatus = pr.reg(null);
   }

   /**
    * Fills buff[0..count) using as many reads as needed, since either source may return fewer
    * bytes than asked; a negative return means the data ended first.
    */
   private void readFully(byte[] buff, int count) throws IOException {
      int i;

      //keep reading until count bytes are read
      int pos = 0;
      do {
         if (fromFile) {
            i = file.read(buff, pos, count - pos);
         } else {
            i = stream.read(buff, pos, count - pos);
         }
         if (i < 0) {
            throw new IOException("Unexpected end of file");
         }
         pos += i;
      } while (pos < count);
   }

   /**
    * Returns one byte as 0..255. The stream branch compares position with length itself and throws
    * an IOException at the end, as the file read does.
    */
   private int readByte() throws IOException {
      if (fromFile) {
         return file.readUnsignedByte();
      } else if (stream.getPosition() < stream.getLength()) {
         return stream.read();
      } else {
         throw new IOException("End of file");
      }
   }

   /**
    * Assembles two bytes in the current byte order: bytes 0x34 0x12 give 0x1234 when little-endian
    * and 0x3412 otherwise.
    */
   private int readUnsignedShort() throws IOException {
      int byte1;

      if (fromFile) {
         byte1 = file.readUnsignedByte();
         if (littleEndian) {
            return ((file.readUnsignedByte() << 8) + byte1);
         } else {
            return ((byte1 << 8) + file.readUnsignedByte());
         }
      } else {
         byte1 = stream.read();
         if (littleEndian) {
            return ((stream.read() << 8) + byte1);
         } else {
            return ((byte1 << 8) + stream.read());
         }
      }
   }

   /**
    * Assembles four bytes in the current byte order; little-endian bytes 01 02 03 04 give
    * 0x04030201. Values of 2^31 or more come out negative, since the result is a Java int.
    */
   private int readUnsignedInt() throws IOException {
      int highWord;
      byte[] intArray = new byte[4];

      readFully(intArray, intArray.length);
      if (littleEndian) {
         highWord = ((intArray[3] & 0xff) << 8) + (intArray[2] & 0xff);
         return ((highWord << 16) + ((intArray[1] & 0xff) << 8) + (intArray[0] & 0xff));
      } else {
         highWord = ((intArray[0] & 0xff) << 8) + (intArray[1] & 0xff);
         return ((highWord << 16) + ((intArray[2] & 0xff) << 8) + (intArray[3] & 0xff));
      }
   }

   /**
    * Moves to an absolute position. The stream branch can only skip forward, so for an earlier
    * position the stream is reset and then skipped filePos bytes.
    */
   private void seekTo(long filePos) throws IOException {
      if (fromFile) {
         file.seek(filePos);
      } else if (stream.getPosition() < filePos) {
         //skip forward without resetting the stream
         stream.skip(filePos - stream.getPosition());
      } else {
         stream.reset();
         stream.skip(filePos);
      }
   }

   /**
    * Total source size, used to reject IFD pointers and tag counts that reach past the end.
    */
   private long length() throws IOException {
      if (fromFile) {
         return file.length();
      } else {
         return stream.getLength();
      }
   }

   /**
    * Reads the IFD at the current position: a two-byte count, twelve bytes per entry, then the
    * pointer to the next IFD. Values that fit in four bytes stay in offset; for larger values
    * offset holds the position of their data.
    */
   private void readIfd() throws IOException {
      tagCount = readUnsignedShort();
      tags = new IfdEntry[tagCount];
      for (int i = 0; i < tagCount; i++) {
         tags[i] = new IfdEntry();
         tags[i].tag = (short) readUnsignedShort();
         tags[i].type = (short) readUnsignedShort();
         tags[i].count = readUnsignedInt();
         tags[i].offset = readUnsignedInt();
         // An entry with an unknown type is dropped. Decrementing both tagCount and i makes the
         // next entry overwrite this slot while the loop still reads every entry from the file, so
         // the next-IFD pointer is read at the right place; with three entries and the first one
         // bad, slots 0 and 1 receive file entries 1 and 2.
         if ((tags[i].type < 0) || (tags[i].type >= TYPE_SIZES.length)) {
            tagCount--;
            i--;
            System.err.println(warningPrefix + "tag");
         } else {
            // Only values over four bytes are stored elsewhere, so only then is offset a file
            // position that must be shifted by baseOffset.
            if (tags[i].count * TYPE_SIZES[tags[i].type] > 4) {
               tags[i].offset += baseOffset;//in case tiff is embedded
            }
            if (!littleEndian) {
               if (tags[i].count * TYPE_SIZES[tags[i].type] <= 4) {
                  int temp = tags[i].offset;
                  switch (tags[i].type) {
                     // In big-endian data a short in the value field is read into the high half of
                     // the int, and swapping the halves brings it down. Field bytes 00 05 00 07
                     // read as 0x00050007 and become 0x00070005: first short low, second short
                     // high, the layout readStripLayout expects.
                     case 3:
                        tags[i].offset = (((temp >> 16) + (temp << 16)));
                        break;
                     case 1:
                        tags[i].offset = ((temp >> 24) + (temp >> 8)) & (0x0000ff00 + (temp << 8))
                                & (0x00ff0000 + (temp << 24));
                        break;
                     default:
                        break;
                  }
               }
            }
            // A little-endian field of 05 00 FF FF reads as 0xFFFF0005 and keeps 5.
            if (tags[i].type == 3 && tags[i].count == 1) {
               // these bytes appear to be the first 2 bytes of a long
               // type that are ignored for a short type
               tags[i].offset &= 0xffff;
            }
         }
      }
      // A pointer past the end is reported and treated as zero, which ends the page chain.
      nextIfdOffset = readUnsignedInt();
      if (nextIfdOffset >= length()) {
         System.err.println(warningPrefix + "pointer");
         nextIfdOffset = 0;
      }
   }

   /**
    * Linear search over the valid entries. The first match wins, and null means the tag is absent,
    * which callers use to keep their defaults.
    */
   private IfdEntry findTag(short tag) {
      for (int i = 0; i < tagCount; i++) {
         if (tags[i].tag == tag) {
            return tags[i];
         }
      }
      return null;
   }

   /**
    * Reads a zero-terminated byte string at the entry's offset plus baseOffset, mapping each byte
    * straight to a char. An absent tag or a failed seek gives an empty string; an end of data
    * keeps whatever was read so far.
    */
   private String readAscii(short tag) {
      IfdEntry entry;

      StringBuffer s = new StringBuffer("");
      if ((entry = findTag(tag)) != null) {
         try {
            seekTo(entry.offset + baseOffset);
         } catch (IOException e) {
            return "";
         } catch (NullPointerException e) {
            return "";
         }
         char c = 0;
         try {
            c = (char) readByte();
         } catch (IOException e) {
            c = 0;
         }
         while (c != 0) {
            s.append(c);
            try {
               c = (char) readByte();
            } catch (IOException e) {
               c = 0;
            }
         }
      }
      return s.toString();
   }

   /**
    * Copies the numeric tags the decoder needs into image and into this producer's fields. Width
    * and height must already be set, since the strip count and row size are computed from them.
    */
   private void readTagAttributes(ImageInfo image) throws UnknownFileFormatException, IOException {
      IfdEntry entry;

      // Compression, predictor and photometric interpretation are taken only when their tags
      // exist; otherwise image keeps the values it had.
      if ((entry = findTag((short) 259)) != null) {
         image.compression = entry.offset;
      }
      if ((entry = findTag((short) 317)) != null) {
         image.predictor = (short) entry.offset;
      }
      if ((entry = findTag((short) 262)) != null) {
         image.photometricInt = (short) entry.offset;
      }
      if ((entry = findTag((short) 278)) != null) {
         rowsPerStrip = entry.offset;
      }
      // Out-of-range values fall back to the full height, which means a single strip.
      if (rowsPerStrip > image.height || rowsPerStrip <= 0) {
         rowsPerStrip = image.height;
      }
      // Ceiling division: height 100 with 32 rows per strip gives (100 + 31) / 32 = 4 strips.
      stripsPerImage = (image.height + rowsPerStrip - 1) / rowsPerStrip;
      if ((entry = findTag((short) 277)) != null) {
         image.samplesPerPixel = (short) entry.offset;
      }
      // A count above one is accepted only when every sample has the same depth: 8,8,8 gives 8,
      // while 5,6,5 throws.
      if ((entry = findTag((short) 258)) != null) {
         if (entry.count == 1) {
            image.bitsPerSample = (short) entry.offset;
         } else {
            seekTo(entry.offset);
            image.bitsPerSample = (short) readUnsignedShort();
            for (int i = 2; i <= entry.count; i++) {
               if (readUnsignedShort() != image.bitsPerSample) {
                  throw new UnknownFileFormatException(image.imgName);
               }
            }
         }
      }
      // For photometric values 0, 1 and 3, maxGrayLevel spans the whole pixel; for other values it
      // spans one sample. 4 bits by 1 sample gives 15, and 8 bits by 3 RGB samples gives 255.
      if ((image.photometricInt == 0) || (image.photometricInt == 1) || (image.photometricInt == 3)) {
         image.maxGrayLevel = (short) ((1 << (image.bitsPerSample * image.samplesPerPixel)) - 1);
      } else {
         image.maxGrayLevel = (short) ((1 << (image.bitsPerSample)) - 1);
      }
      if ((entry = findTag((short) 284)) != null) {
         image.planarConfig = (short) entry.offset;
      }
      // Only planar RGB is split into one plane per sample; decodeImage then runs its row loop
      // once per plane.
      if (image.planarConfig == 2
              && image.photometricInt == 2) {
         //separate red + green + blue planes
         image.samplePlanes = image.samplesPerPixel;
      } else {
         //this includes compressed images: JPEG, PackBits, etc.
         image.samplePlanes = 1;
      }
      if ((entry = findTag((short) 266)) != null) {
         fillOrder = (short) entry.offset;
      }
      // Bytes per row within one plane, rounded up to whole bytes: width 10 at 1 bit gives (10 +
      // 7) / 8 = 2, and width 10 RGB at 8 bits gives 30.
      image.bytesPerRow = ((image.width * image.samplesPerPixel
              / image.samplePlanes) * image.bitsPerSample + 7) / 8;
      if ((entry = findTag((short) 274)) != null) {
         orientation = (short) entry.offset;
      }
   }

   /**
    * Fills grayRespCurve from tag 291 or builds one, then turns the curve into a gray palette in
    * rgbPalette for indices 0..maxGrayLevel.
    */
   private void readGrayResponse(ImageInfo image) throws IOException {
      IfdEntry entry;

      if ((entry = findTag((short) 290)) != null) {
         image.grayRespUnit = (short) entry.offset;
      }
      if ((entry = findTag((short) 291)) != null) {
         // Up to two shorts fit in the value field and are taken from its low and high halves;
         // longer curves are read from the file.
         if ((entry.count << 1) <= 4) {
            image.grayRespCurve[1] = (short) entry.offset;
            image.grayRespCurve[2] = (short) (entry.offset >> 16);
         } else {
            seekTo(entry.offset);
            for (int i = 0; i < entry.count; i++) {
               image.grayRespCurve[i] = (short) readUnsignedShort();
            }
         }
      } else {
         try {
            Thread.sleep(0);
         } //yield
         catch (InterruptedException e) {
         }
         // no curve stored: build a linear one from the gray response unit
         int grayRespDivisor = (int) Math.round(
                 Math.exp(image.grayRespUnit * Math.log(10)));
         // The divisor is 10 to the power grayRespUnit, so unit 2 gives 100. The built curve runs
         // between twice the divisor and zero: for photometric 1 at 1 bit it is curve[0] = 200 and
         // curve[1] = 0, and photometric 0 reverses it.
         for (int i = 0; i <= image.maxGrayLevel; i++) {
            image.grayRespCurve[i] = (short) ((grayRespDivisor + grayRespDivisor)
                    * (image.maxGrayLevel - (image.photometricInt == 1 ? i
                    : image.maxGrayLevel - i)) / image.maxGrayLevel);
         }
      }
      //populate palette for a monochrome image 
      int grayRespDivisor = (int) Math.round(Math.exp(
              image.grayRespUnit * Math.log(10)));
      // Each curve value maps to 255 * (2 - curve / divisor) / 2; with the curve above, 200 gives
      // 0 (black) and 0 gives 255 (white).
      for (int i = 0; i <= image.maxGrayLevel; i++) {
         int gray = (int) Math.round((255L * (2L - (double) image.grayRespCurve[i]
                 / grayRespDivisor)) / 2);
         //on a falling curve, snap values within one step of the index to the index
         if (i > 0 && image.grayRespCurve[i] < image.grayRespCurve[i - 1]
                 && Math.abs(gray - i) <= 1) {
            // The curve falls here and the result is within one step of the index, so the index
            // itself is used as the gray value.
            gray = i;
         }
         // Clamped because a curve read from the file can lie outside the range from zero to twice
         // the divisor.
         if (gray > 255) {
            gray = 255;
         } else if (gray < 0) {
            gray = 0;
         }
         // Equal red, green and blue bytes make each palette entry a gray.
         image.rgbPalette[i * 3] = (byte) gray;
         image.rgbPalette[i * 3 + 1] = (byte) gray;
         image.rgbPalette[i * 3 + 2] = (byte) gray;
      }
   }

   /**
    * Reads one channel of the color map, (maxGrayLevel + 1) 16-bit entries, and keeps one byte of
    * each entry in rgbPalette at colorIndex. The caller passes indices 0, 1 and 2 in turn, so
    * three calls read the three consecutive channel tables.
    */
   private void readColorMapEntries(ImageInfo image, int maxGrayLevel, int colorIndex) throws IOException {
      // Holds up to 1024 two-byte entries.
      byte[] colorMap = new byte[2048];
      int sum = 0;
      // only one byte of each 16-bit color map entry is kept
      readFully(colorMap, (maxGrayLevel + 1) << 1);
      for (int i = 0; i <= maxGrayLevel; i++) {
         int value;
         // The high byte comes second in little-endian data and first in big-endian data.
         if (littleEndian) {
            value = colorMap[i + i + 1] & 0xff;
         } else {
            value = colorMap[i + i] & 0xff;
         }
         sum += value;
         image.rgbPalette[i * 3 + colorIndex] = (byte) value;
      }
      // Entries 0x0000 to 0x00FF, for example, have all-zero high bytes, so their low bytes 0 to
      // 255 are used instead.
      if (sum == 0) {
         //all chosen bytes were zero, use the other byte of each entry
         if (littleEndian) {
            for (int i = 0; i <= maxGrayLevel; i++) {
               image.rgbPalette[i * 3 + colorIndex] = colorMap[i + i];
            }
         } else {
            for (int i = 0; i <= maxGrayLevel; i++) {
               image.rgbPalette[i * 3 + colorIndex] = colorMap[i + i + 1];
            }
         }
      }
   }

   /**
    * True when count values of this entry's type could fit in the source. A type of size zero
    * counts as one byte, and the long product cannot overflow for any int count.
    */
   private boolean fitsInFile(IfdEntry entry) throws IOException {
      long entrySize = Math.max(1, TYPE_SIZES[entry.type]);
      return entry.count >= 0 && entry.count * entrySize <= length();
   }

   /**
    * Builds the 1-based stripByteCounts and stripOffsets arrays. Values come from the value field
    * when they fit in four bytes and from the file otherwise, and baseOffset is added to each
    * offset.
    */
   private void readStripLayout(ImageInfo image) throws UnknownFileFormatException, IOException {
      IfdEntry strip;

      if ((strip = findTag((short) 279)) != null) {
         if (!fitsInFile(strip)) {
            throw new UnknownFileFormatException(image.imgName);
         }
         stripByteCounts = new int[strip.count + 1];
         // One long or up to two shorts fit inline; an inline entry of any other type leaves the
         // slots at zero.
         if (strip.count * TYPE_SIZES[strip.type] <= 4) {
            switch (strip.type) {
               case 4:
                  stripByteCounts[1] = strip.offset;
                  break;
               case 3:
                  stripByteCounts[1] = strip.offset & 0xffff;
                  if (strip.count > 1) {
                     stripByteCounts[2] = strip.offset >> 16;
                  }
                  break;
            }
         } else {
            seekTo(strip.offset);
            if (strip.type == 4) {
               for (int i = 1; i <= strip.count; i++) {
                  stripByteCounts[i] = readUnsignedInt();
               }
            } else {
               for (int i = 1; i <= strip.count; i++) {
                  stripByteCounts[i] = readUnsignedShort();
               }
            }
         }
      } else {
         // Without byte counts, every strip is taken as full: rowsPerStrip * bytesPerRow bytes,
         // for each strip of each plane.
         int numStrips = stripsPerImage * image.samplePlanes;
         stripByteCounts = new int[numStrips + 1];
         for (int i = 1; i <= numStrips; i++) {
            stripByteCounts[i] = rowsPerStrip * image.bytesPerRow;
         }
      }
      if ((strip = findTag((short) 273)) != null) {
         // decodeImage indexes up to stripsPerImage * samplePlanes, so fewer offsets than that
         // reject the file.
         if (strip.count < stripsPerImage * image.samplePlanes || !fitsInFile(strip)) {
            throw new UnknownFileFormatException(image.imgName);
         }
         stripOffsets = new int[strip.count + 1];
         //up to two short offsets may be packed into the offset field itself
         if (strip.count * TYPE_SIZES[strip.type] <= 4) {
            switch (strip.type) {
               case 4:
                  stripOffsets[1] = strip.offset;
                  break;
               case 3:
                  stripOffsets[1] = strip.offset & 0xffff;
                  if (strip.count > 1) {
                     stripOffsets[2] = (strip.offset >> 16) + baseOffset;
                  }
                  break;
            }
            // The first inline offset gets baseOffset here, after the switch; the second got it
            // when it was stored.
            stripOffsets[1] += baseOffset;
         } else {
            // Offsets stored in the file are read as longs or shorts according to the type, and
            // each is shifted by baseOffset.
            seekTo(strip.offset);
            if (strip.type == 4) {
               for (int i = 1; i <= strip.count; i++) {
                  stripOffsets[i] = readUnsignedInt() + baseOffset;
               }
            } else {
               for (int i = 1; i <= strip.count; i++) {
                  stripOffsets[i] = readUnsignedShort() + baseOffset;
               }
            }
         }
      }
   }

   /**
    * Parses the header, counts the pages, reads the IFD of image.page and fills image, leaving
    * tags, strip arrays and byte order in fields for decodeImage. Any second header word other
    * than 42 is rejected.
    */
   private void readHeaderAndPages(ImageInfo image) throws UnknownFileFormatException, IOException {

      // check for embedded tiff image
      littleEndian = true;
      baseOffset = 0;
      int num;
      // The first word is read little-endian. 53445 followed by 50899 marks a container whose TIFF
      // start is stored as a long at byte 20. 23117 marks one whose TIFF length is stored in its
      // last two bytes, so the start is the length minus that value minus 2; a 1000-byte file
      // ending in 900 gives base 98.
      if ((num = readUnsignedShort()) == 53445) {
         if (readUnsignedShort() == 50899) {
            //embedded tiff found
            seekTo(20);
            baseOffset = readUnsignedInt();
            seekTo(baseOffset);
            num = readUnsignedShort();
         }
      } else if (num == 23117) {
         //embedded tiff whose length is stored in the last two bytes
         seekTo(length() - 2);
         baseOffset = (int) length() - readUnsignedShort() - 2;
         seekTo(baseOffset);
         num = readUnsignedShort();
      }
      // 18761 selects little-endian reading and subFormat 1; any other value selects big-endian
      // and subFormat 2.
      if (num == 18761) {
         littleEndian = true;
         image.subFormat = 1;
      } else {
         littleEndian = false;
         image.subFormat = 2;
      }
      // This word is read with the byte order just chosen.
      num = readUnsignedShort();
      if (num == 42) {
         regStatus = pr.reg(null);
         //unregistered use stops after January 31, 2010
         Date now = new Date(System.currentTimeMillis());
         // With a status below 1, reading stops here with an IOException once the clock is past
         // the cutoff, before any IFD is read.
         if (regStatus < 1
                 && now.after(new Date(110, 0, 31))) {
            throw new IOException(Strings.regExpired);
         }
         image.imgFormat = 4;
         // The first IFD pointer is relative to the header, so baseOffset is added.
         ifdOffset = readUnsignedInt() + baseOffset;
         nextIfdOffset = ifdOffset;
         image.numPages = 0;

         // Counts pages by hopping along the chain. Each IFD is a two-byte count, count * 12 bytes
         // of entries and a four-byte next pointer, so only the pointer is read. A zero pointer
         // becomes baseOffset and ends the loop; a pointer past the end is set to zero.
         do {
            if (ifdOffset != 0) {
               seekTo(ifdOffset);
               tagCount = readUnsignedShort();
               seekTo((fromFile ? file.getFilePointer()
                       : stream.getPosition()) + tagCount * 12);
               ifdOffset = readUnsignedInt() + baseOffset;
               if (ifdOffset >= length()) {
                  System.err.println(warningPrefix + "pointer");
                  ifdOffset = 0;
               }
            }
            image.numPages++;
         } while (ifdOffset > baseOffset);

         // Back to the first IFD for the real read; num now counts the IFDs read.
         ifdOffset = nextIfdOffset;
         num = 0;
         if (image.page < 1) {
            image.page = 1;
         }
         // Reads IFDs until the requested page or the end of the chain, so a page past the last
         // one yields the last page; page 5 of a 3-page file reads 3 IFDs and reports page 3.
         do {
            seekTo(nextIfdOffset);
            readIfd();
            if (nextIfdOffset != 0) {
               nextIfdOffset += baseOffset;//in case tiff is embedded
            }
            num++;
         } while (num < image.page && nextIfdOffset > 0);
         // page becomes the number of pages actually read
         image.page = num;

         // Absent text tags become empty strings.
         image.artist = readAscii((short) 315);
         image.software = readAscii((short) 305);
         image.imageDescription = readAscii((short) 270);
         IfdEntry tag;
         // Width and height are required, since the strip layout and row size are computed from
         // them.
         if ((tag = findTag((short) 256)) != null) {
            image.width = tag.offset;
         } else {
            throw new UnknownFileFormatException();
         }
         if ((tag = findTag((short) 257)) != null) {
            image.height = tag.offset;
         } else {
            throw new UnknownFileFormatException();
         }
         int resolutionUnit;
         // The resolution unit defaults to 2 when absent; only unit 3 is converted below.
         if ((tag = findTag((short) 296)) != null) {
            resolutionUnit = tag.offset;
         } else {
            resolutionUnit = 2;//default
         }
         // A rational is two longs at the tag's offset, numerator then denominator. Read failures
         // are swallowed so that a damaged resolution does not stop the image from loading.
         if ((tag = findTag((short) 282)) != null) {
            boolean resError = false;
            try {
               seekTo(tag.offset);
            } catch (IOException e) {
               resError = true;
            }
            //be tolerant if the resolution value cannot be found
            if (!resError) {
               try {
                  image.xResolution.numerator = readUnsignedInt();
               } catch (IOException e) {
               }
            }
            try {
               image.xResolution.denominator = readUnsignedInt();
            } catch (IOException e) {
            }
         } else {
            // Without an x resolution 96/1 is assumed, and y copies x when its own tag is absent.
            image.xResolution.numerator = 96;
            image.xResolution.denominator = 1;
         }
         if ((tag = findTag((short) 283)) != null) {
            boolean resError = false;
            try {
               seekTo(tag.offset);
            } catch (IOException e) {
               resError = true;
            }
            if (!resError) {
               try {
                  image.yResolution.numerator = readUnsignedInt();
               } catch (IOException e) {
               }
            }
            try {
               image.yResolution.denominator = readUnsignedInt();
            } catch (IOException e) {
            }
         } else {
            image.yResolution.numerator = image.xResolution.numerator;
            image.yResolution.denominator = image.xResolution.denominator;
         }

         // Unit 3 counts per centimetre; multiplying by 254/100 converts to per inch, so 118/1
         // becomes 29972/100, about 300.
         switch (resolutionUnit) {
            case 3:
               //pixels per cm to pixels per inch
               image.xResolution.numerator *= 254;
               image.xResolution.denominator *= 100;
               image.yResolution.numerator *= 254;
               image.yResolution.denominator *= 100;
               break;
            default:
               break;
         }

         // Must come after width and height are known, since it uses them for the strips and the
         // row size.
         readTagAttributes(image);

         //find rgb palette
         if (image.photometricInt == 0 || image.photometricInt == 1) {
            // Gray images get their palette from the gray response.
            readGrayResponse(image);
            // When a curve is stored in the file, the image is treated as a palette image,
            // photometric 3, from here on.
            if ((tag = findTag((short) 291)) != null) {
               image.photometricInt = 3;
            }
            // An 8-bit IndexColorModel with maxGrayLevel + 1 entries, read from rgbPalette as
            // interleaved red, green and blue bytes without alpha.
            image.colorModel = new IndexColorModel(
                    8, image.maxGrayLevel + 1, image.rgbPalette, 0, false);
         } else {
            switch (image.photometricInt) {
               case 2:
               case 5:
                  // Red, green and blue take the top, middle and low bytes of each int, and the
                  // pixel size is bitsPerSample * samplesPerPixel.
                  image.colorModel = new DirectColorModel(
                          image.bitsPerSample * image.samplesPerPixel,
                          0xff << 16, 0xff << 8, 0xff);
                  break;
               case 3:
                  // The color map holds three channels of maxGrayLevel + 1 entries. The count is
                  // cut to what maxGrayLevel allows and must then match exactly: 8 bits give 768
                  // entries, and 768 / 3 - 1 = 255.
                  if ((tag = findTag((short) 320)) != null) {
                     seekTo(tag.offset);
                     tag.count = Math.min((image.maxGrayLevel + 1) * 3,
                             tag.count);
                     if ((tag.count / 3 - 1) != image.maxGrayLevel) {
                        throw new UnknownFileFormatException(image.imgName);
                     }
                     for (int i = 0; i < 3; i++) {
                        readColorMapEntries(image, (tag.count / 3 - 1), i);
                     }
                     image.colorModel = new IndexColorModel(8,
                             image.maxGrayLevel + 1, image.rgbPalette, 0, false);
                  } else {
                     throw new UnknownFileFormatException(image.imgName);
                  }
                  break;
               // Other photometric values are unsupported; the message names the file, or the URL
               // for stream sources.
               default:
                  if (file != null) {
                     throw new UnknownFileFormatException(image.imgName);
                  } else {
                     throw new UnknownFileFormatException(image.imgURL.toString());
                  }
            }
         }
         // Comes last, since it needs stripsPerImage, samplePlanes and bytesPerRow from
         // readTagAttributes.
         readStripLayout(image);
      } else {
         if (file != null) {
            throw new UnknownFileFormatException(image.imgName);
         } else {
            throw new UnknownFileFormatException(image.imgURL.toString());
         }
      }
   }

   /**
    * Parses the given page of a local file, keeping the file open only for the header read;
    * decodeImage reopens it by name. The file is closed even when parsing fails.
    */
   public ImageInfo getImageInfo(String imageName, int page) throws UnknownFileFormatException, IOException {
      ImageInfo image = new ImageInfo();

      // image is first page unless otherwise specified
      image.page = page;
      // open file, creating Image info
      try {
         file = new RandomAccessFile(imageName, "r");
      } catch (IOException e) {
         // Replaces the open error with a message naming the path.
         throw new IOException(Strings.cannotOpen
                 + ": " + imageName);
      }
      fromFile = true;
      try {
         image.imgName = imageName;
         readHeaderAndPages(image);
      } finally {
         file.close();
      }
      return image;
   }

   /**
    * Parses a TIFF held in stream. The stream stays in this.stream for decodeImage, which drops it
    * when it is done.
    */
   private ImageInfo readImageInfo(URL srcUrl, PositionedByteStream stream, int imageIndex) throws UnknownFileFormatException, IOException {
      ImageInfo image = new ImageInfo();

      // image is first page unless otherwise specified
      image.page = imageIndex;

      // open file, creating Image info
      this.stream = stream;
      image.imgURL = srcUrl;
      fromFile = false;
      readHeaderAndPages(image);
      return image;
   }

   static {
      // Builds the reversal table bit by bit: each step shifts the result right and adds 128 when
      // the current top bit of b is set, so 0x01 becomes 0x80 and 0xC0 becomes 0x03.
      byte[] bits = new byte[256];
      for (int i = 0; i < 256; i++) {
         int b = i;
         int reversed = 0;
         for (int bit = 0; bit < 8; bit++) {
            reversed >>= 1;
            if ((b & 0x80) != 0) {
               reversed += 128;
            }
            b = (b << 1);
         }
         bits[i] = (byte) reversed;
      }
      bitReverseTable = bits;
   }

   /**
    * Reverses the bits of counter bytes in place, starting at offset.
    */
   public static void reverseBitOrder(byte[] buff, int offset, int counter) {
      for (int i = offset; i < counter + offset; i++) {
         buff[i] = bitReverseTable[buff[i] & 0xff];
      }
   }

   /**
    * Decodes image's strips either into whole-image buffers, when ic is null, or one row at a time
    * to ic. The source is reopened or taken from the stream, seeked strip by strip with the
    * offsets from readStripLayout, and closed or dropped at the end.
    */
   private void decodeImage(ImageInfo image, ImageConsumer ic) throws IOException,
           UnknownFileFormatException, DecoderException {

      // Compressions 1 to 6 and 32773 pass. 2 to 4 go to the fax decoder, 5 and 6 to JAI, 32773 to
      // PackBitsReader, and 1 is read raw.
      switch (image.compression) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 32773:
            break;
         default:
            throw new UnknownFileFormatException(Strings.unsupportedCompression);
      }
      // Bits per pixel; 3 samples of 8 bits give 24.
      byte bpp = (byte) (image.samplesPerPixel * image.bitsPerSample);
      if (ic == null) {
         // Whole-image mode: 1 and 4 bits stay packed at bytesPerRow per row, 8 bits take one byte
         // per pixel, and 24 or 32 bits one int per pixel.
         if (bpp == 1 || bpp == 4) {
            image.packedPixels = new byte[image.bytesPerRow * image.height];
         } else if (bpp == 8) {
            image.bytePixels = new byte[image.width * image.height];
         } else if (bpp == 24 || bpp == 32) {
            image.intPixels = new int[image.width * image.height];
         } else {
            throw new UnknownFileFormatException(Strings.unsupportedPixelDepth);
         }
      } else {
         // Consumer mode needs only one row: bytes for depths up to 8, ints for 24 and 32.
         if (bpp <= 8) {
            image.bytePixels = new byte[image.width];
         } else if (bpp == 24 || bpp == 32) {
            image.intPixels = new int[image.width];
         } else {
            throw new UnknownFileFormatException(Strings.unsupportedPixelDepth);
         }
      }
      try {
         RandomAccessFile srcFile;
         // getImageInfo closed its file, so file sources are reopened here; stream sources keep
         // the stream set by readImageInfo.
         if (fromFile) {
            try {
               srcFile = new RandomAccessFile(image.imgName, "r");
               file = srcFile;
            } catch (IOException e) {
               throw new IOException(Strings.cannotOpen
                       + ": " + image.imgName);
            }
         } else {
            srcFile = null;
            file = null;
         }
         BitPacking.initBitTable();

         Gauge gauge = null;
         // A progress gauge runs only in whole-image mode, on its own thread, scaled to every row
         // of every plane; the short sleep lets that thread start.
         if (ic == null) {
            gauge = new Gauge(
                    "Tiff Decoder",
                    Strings.decoding + "...",
                    0, image.samplePlanes * image.height, true);
            (new Thread(gauge)).start();
            try {
               Thread.sleep(50);
            } catch (InterruptedException e) {
            }
         }

         try {
            // Positions at the first strip before the readers are created.
            seekTo(stripOffsets[1]);

            PackBitsReader packBitsReader = null;
            TiffDecoder faxDecoder = null;

            if (image.compression == 32773) {
               packBitsReader = new PackBitsReader(srcFile, stream);
            }
            if (image.compression == 2 || image.compression == 3
                    || image.compression == 4) {
               faxDecoder = new TiffDecoder(image.width, image.height,
                       false, srcFile, stream, image.compression,
                       fillOrder);
            }

            RenderedOp jpegOp = null;
            if (image.compression == 5 || image.compression == 6) {

               //may use this sun codec library for jpeg
               if (stream != null) {
                  // JPEG data goes to JAI whole: the stream's entire byte array, or the file by
                  // name.
                  ByteArraySeekableStream bytes = new ByteArraySeekableStream(stream.data);
                  jpegOp = JAI.create("stream", bytes);
               } else {
                  jpegOp = JAI.create("fileload", image.imgName);
               }
            }

            // One pass per plane: three for planar RGB, one for everything else.
            for (short samplePlane = 0; samplePlane < image.samplePlanes; samplePlane++) {
               int strip = 0;
               // 4-bit rows get twice the bytes so that each pixel can take one byte; width 9
               // gives 5 packed bytes and a 10-byte buffer.
               byte[] pixels = new byte[image.bytesPerRow];
               if (bpp == 4) {
                  //room for one byte per pixel
                  pixels = new byte[image.bytesPerRow << 1];
               }

               for (int row = 0; row < image.height; row++) {
                  switch (image.compression) {
                     case 1:
                        // Uncompressed rows are located directly: strip stripsPerImage * plane +
                        // row / rowsPerStrip + 1, then row % rowsPerStrip rows into it. With 32
                        // rows per strip, row 40 of plane 0 is 8 rows into strip 2.
                        seekTo(stripOffsets[stripsPerImage
                                * (samplePlane) + (row / rowsPerStrip) + 1]
                                + (row % rowsPerStrip) * image.bytesPerRow);
                        readFully(pixels, image.bytesPerRow);
                        if (fillOrder == 2) {
                           reverseBitOrder(pixels, 0, image.bytesPerRow);
                        }
                        break;
                     case 2:
                        // At each strip start, seek to the strip and tell the decoder how many
                        // rows it holds. The last strip may be short: height 100 with 32 rows per
                        // strip leaves 4 rows in strip 4.
                        if ((row % rowsPerStrip) == 0) {
                           strip++;
                           seekTo(stripOffsets[stripsPerImage
                                   * (samplePlane) + strip]);
                           faxDecoder.startStrip(Math.min(rowsPerStrip, image.height
                                   - (strip - 1) * rowsPerStrip));
                        }
                        // Whole-image mode decodes straight into packedPixels at the row's offset.
                        // Consumer mode decodes into the row buffer, unpacks it to one byte per
                        // pixel and sends the row.
                        if (ic == null) {
                           faxDecoder.decodeRow(row % rowsPerStrip,
                                   image.packedPixels, row * image.bytesPerRow);
                        } else if (isConsumer(ic)) {
                           faxDecoder.decodeRow(row % rowsPerStrip, pixels, 0);
                           BitPacking.unpackBits(pixels, 0, 0, image.bytePixels, 0, image.width);
                           ic.setPixels(0, row, image.width, 1, image.colorModel, image.bytePixels, 0, image.width);
                        }
                        break;
                     case 3:
                        if ((row % rowsPerStrip) == 0) {
                           strip++;
                           seekTo(stripOffsets[
                                   stripsPerImage * (samplePlane) + strip]);
                           faxDecoder.startStrip(Math.min(rowsPerStrip, image.height
                                   - (strip - 1) * rowsPerStrip));
                        }
                        if (ic == null) {
                           faxDecoder.decodeRow(row % rowsPerStrip,
                                   image.packedPixels, row * image.bytesPerRow);
                        } else if (isConsumer(ic)) {
                           faxDecoder.decodeRow(row % rowsPerStrip, pixels, 0);
                           BitPacking.unpackBits(pixels, 0, 0, image.bytePixels, 0, image.width);
                           ic.setPixels(0, row, image.width, 1, image.colorModel, image.bytePixels, 0, image.width);
                        }
                        break;
                     case 4:
                        if ((row % rowsPerStrip) == 0) {
                           strip++;
                           seekTo(stripOffsets[
                                   stripsPerImage * (samplePlane) + strip]);
                           faxDecoder.startStrip(Math.min(rowsPerStrip, image.height
                                   - (strip - 1) * rowsPerStrip));
                        }
                        // Compression 4 uses decodeT6Row and otherwise follows the same pattern as
                        // compressions 2 and 3.
                        if (ic == null) {
                           faxDecoder.decodeT6Row(row % rowsPerStrip,
                                   image.packedPixels, row * image.bytesPerRow);
                        } else if (isConsumer(ic)) {
                           faxDecoder.decodeT6Row(row % rowsPerStrip, pixels, 0);
                           BitPacking.unpackBits(pixels, 0, 0, image.bytePixels, 0, image.width);
                           ic.setPixels(0, row, image.width, 1, image.colorModel, image.bytePixels, 0, image.width);
                        }
                        break;
                     case 5:
                     case 6:
                        break;//it is decoded later
                     case 32773:
                        // PackBits restarts its run state at each strip, then decodes exactly
                        // bytesPerRow bytes per row.
                        if ((row % rowsPerStrip) == 0) {
                           strip++;
                           seekTo(stripOffsets[stripsPerImage * samplePlane + strip]);
                           packBitsReader.reset();
                        }
                        for (int n = 0; n < image.bytesPerRow; n++) {
                           pixels[n] = (byte) packBitsReader.decodeByte();
                        }
                        if (fillOrder == 2) {
                           reverseBitOrder(pixels, 0, image.bytesPerRow);
                        }
                        break;
                     default:
                        throw new UnknownFileFormatException(Strings.unsupportedCompression);
                  }
                  // Whole-image mode copies or packs the decoded row into the image buffers; for
                  // JPEG the row is fetched from jpegOp first.
                  if (ic == null) {
                     switch (bpp) {
                        case 1:
                           if (image.compression >= 2 && image.compression <= 4) {
                              //bytes already packed by the fax decoder
                           } else {
                              System.arraycopy(pixels, 0, image.packedPixels,
                                      row * image.bytesPerRow, image.bytesPerRow);
                           }
                           break;
                        case 4:
                           if (jpegOp != null) {
                              RasterRows.readRow(jpegOp, image.width, row, pixels);
                              // JPEG rows arrive as one byte per pixel and are packed two to a
                              // byte.
                              BitPacking.packNibbles(pixels, 0,
                                      image.packedPixels, row * image.bytesPerRow, image.width);
                           } else {
                              System.arraycopy(pixels, 0, image.packedPixels,
                                      row * image.bytesPerRow, image.bytesPerRow);
                           }
                           break;
                        case 8:
                           if (jpegOp != null) {
                              RasterRows.readRow(jpegOp, image.width, row, pixels);
                           }
                           System.arraycopy(pixels, 0, image.bytePixels,
                                   row * image.width, image.width);
                           break;
                        case 24:
                           if (jpegOp != null) {
                              RasterRows.readRow(jpegOp, image.width, row, pixels);
                           }
                           BitPacking.packBgr(pixels, 0, image.intPixels,
                                   row * image.width, image.width);
                           break;
                        case 32:
                           if (jpegOp != null) {
                              RasterRows.readRow(jpegOp, image.width, row, pixels);
                           }
                           BitPacking.packBgr(pixels, 0, image.intPixels,
                                   row * image.width, image.width);
                           break;
                     }
                     if (gauge != null) {
                        // The gauge is moved every 16 rows, and a cancel in it ends decoding with
                        // an IOException.
                        if ((row % 16) == 0) {
                           gauge.setValue(samplePlane * image.height + row);
                           Thread.yield();
                        }
                     }
                     if (gauge != null && gauge.cancelled) {
                        throw new IOException(Strings.decodeCancelled);
                     }
                  } else if (isConsumer(ic)) {
                     // Consumer mode sends each row at y = row as soon as it is decoded, which
                     // matches the hints set in loadImageInfo.
                     switch (bpp) {
                        case 1:
                           if (image.compression >= 2 && image.compression <= 4) {
                              //bytes already set by the fax decoder
                           } else {
                              BitPacking.unpackBits(pixels, 0, 0,
                                      image.bytePixels, 0, image.width);
                              ic.setPixels(0, row, image.width, 1,
                                      image.colorModel, image.bytePixels, 0, image.width);
                           }
                           break;
                        case 4:
                           if (jpegOp != null) {
                              RasterRows.readRow(jpegOp, image.width, row, pixels);
                              // JPEG rows come as one byte per pixel and go out unchanged.
                              ic.setPixels(0, row, image.width, 1, image.colorModel,
                                      pixels, 0, image.width);
                           } else {
                              BitPacking.unpackNibbles(pixels, 0, 0,
                                      image.bytePixels, 0, image.width);
                              ic.setPixels(0, row, image.width, 1,
                                      image.colorModel, image.bytePixels, 0, image.width);
                           }
                           break;
                        case 8:
                           if (jpegOp != null) {
                              RasterRows.readRow(jpegOp, image.width, row, pixels);
                           }
                           ic.setPixels(0, row, image.width, 1,
                                   image.colorModel, pixels, 0, image.width);
                           break;
                        case 24:
                           if (jpegOp != null) {
                              RasterRows.readRow(jpegOp, image.width, row, pixels);
                           }
                           // The int row is rebuilt at offset 0 each time, since consumer mode
                           // holds only one row.
                           BitPacking.packBgr(pixels, 0, image.intPixels,
                                   0, image.width);
                           ic.setPixels(0, row, image.width, 1,
                                   image.colorModel, image.intPixels, 0, image.width);
                           break;
                        case 32:
                           if (jpegOp != null) {
                              RasterRows.readRow(jpegOp, image.width, row, pixels);
                           }
                           BitPacking.packBgr(pixels, 0, image.intPixels,
                                   0, image.width);
                           ic.setPixels(0, row, image.width, 1,
                                   image.colorModel, image.intPixels, 0, image.width);
                           break;
                     }
                  } else {
                     //abort decoding if consumer is no longer in consumers list
                     break;
                  }
               }
            }
         } finally {
            // Runs whether decoding ended normally or not: the gauge is removed and the file
            // closed, or the stream reference dropped, so readImageInfo must set it again before
            // another decode.
            if (gauge != null) {
               gauge.dispose();
            }
            if (fromFile) {
               file.close();
            } else {
               stream = null;
            }
         }
      } catch (IOException e) {
         //release pixel buffers allocated above
         image.bytePixels = null;
         image.intPixels = null;
         throw e;
      }
   }

   /**
    * Decodes the whole image into memory and wraps it in an EMemImageSource carrying the
    * resolution rounded to whole units and the page numbers. Decoding failures become
    * AWTExceptions with the original text.
    */
   private ImageProducer buildProducer(ImageInfo image) throws AWTException {
      EMemImageSource source;

      try {
         decodeImage(image, null);
      } catch (IOException e) {
         throw new AWTException(e.toString());
      } catch (UnknownFileFormatException e) {
         throw new AWTException(e.toString());
      } catch (DecoderException e) {
        throw new AWTException(e.toString());
      }
      // Palette images under 8 bits per pixel keep packed rows; deeper palette images use one byte
      // per pixel, and the others one int per pixel.
      if (image.colorModel instanceof IndexColorModel) {
         int bpp = image.calcPixelSize();
         if (bpp < 8) {
            source = new EMemImageSource(image.width, image.height,
                    image.colorModel, image.packedPixels, bpp, 0, image.bytesPerRow,
                    (int) Math.round(image.xResolution.toDouble()),
                    (int) Math.round(image.yResolution.toDouble()));
         } else {
            source = new EMemImageSource(image.width, image.height,
                    image.colorModel, image.bytePixels, 0, image.width,
                    (int) Math.round(image.xResolution.toDouble()),
                    (int) Math.round(image.yResolution.toDouble()));
         }
      } else {
         source = new EMemImageSource(image.width, image.height,
                 image.colorModel, image.intPixels, 0, image.width,
                 (int) Math.round(image.xResolution.toDouble()),
                 (int) Math.round(image.yResolution.toDouble()));
      }
      // Orientations 2, 3 and 4 call methods on the existing source, while 6 and 8 replace it with
      // the returned one, so the page fields are set afterwards on the final source.
      if (orientation == 2) {
         source.mirrorHorizontal();
      } else if (orientation == 3) {
         source.rotate180();
      } else if (orientation == 4) {
         source.flipVertical();
      } else if (orientation == 6) {
         source = source.getRotated270();
      } else if (orientation == 8) {
         source = source.getRotated090();
      }
      source.numPages = image.numPages;
      source.page = image.page;

      return source;
   }

   //the following static methods allow local or Web source
   public static ImageProducer getImageProducer(URL srcUrl, String srcFile, int imageIndex) throws AWTException {

      // A null URL means a local file given by path; otherwise the whole URL is downloaded into
      // memory and parsed from there.
      TiffImageProducer producer = new TiffImageProducer();
      try {
         ImageInfo image;
         if (srcUrl == null) {
            image = producer.getImageInfo(srcFile, imageIndex);
         } else {
            byte[] bytes = FileIo.readUrl(srcUrl, true);
            image = producer.readImageInfo(srcUrl, new PositionedByteStream(bytes), imageIndex);
         }
         return producer.buildProducer(image);
      } catch (MalformedURLException e) {
         throw new AWTException(e.toString());
      } catch (IOException e) {
         throw new AWTException(e.toString());
      } catch (UnknownFileFormatException e) {
         throw new AWTException(e.toString());
      }
   }

   public static ImageProducer getImageProducer(String srcFile, int imageIndex) throws AWTException {
      return getImageProducer(null, srcFile, imageIndex);
   }

   public static ImageProducer getImageProducer(URL srcUrl, int imageIndex) throws AWTException {
      return getImageProducer(srcUrl, null, imageIndex);
   }

   /**
    * Parses and decodes an in-memory TIFF; failures come back as AWTExceptions carrying the
    * original message.
    */
   public static ImageProducer getImageProducer(byte[] srcBytes, int imageIndex) throws AWTException {
      TiffImageProducer producer;

      producer = new TiffImageProducer();
      try {
         return producer.buildProducer(producer.readImageInfo(null, new PositionedByteStream(srcBytes), imageIndex));
      } catch (IOException e) {
         throw new AWTException(e.toString());
      } catch (UnknownFileFormatException e) {
         throw new AWTException(e.toString());
      }
   }

   //The methods below implement the ImageProducer interface
   public synchronized void addConsumer(ImageConsumer ic) {
      // A consumer that is already registered is not decoded again.
      if (consumers.contains(ic)) {
         return;
      }
      // Registration comes first, because the decoder drops any consumer that is not in the list.
      consumers.addElement(ic);
      activeConsumer = ic;
      //decode with separate thread for instantaneous return
      (new Thread(this)).start();
      //wait until that thread has taken ic, so that the next call cannot replace it
      while (activeConsumer == ic) {
         try {
            // wait releases this monitor so that run can enter its synchronized block and clear
            // activeConsumer. An interrupt returns at once, while the started thread still
            // decodes.
            wait();
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /**
    * Body of the decoding thread: it takes the waiting consumer, wakes addConsumer, then decodes
    * outside this monitor so that other consumers can register meanwhile.
    */
   public void run() {
      ImageConsumer ic;
      synchronized (this) {
         ic = activeConsumer;
         activeConsumer = null;
         notifyAll();
      }
      if (ic != null) {
         //one decode at a time, as they share the file, stream and tag fields
         synchronized (decodeLock) {
            requestTopDownLeftRightResend(ic);
         }
      }
   }

   /**
    * Membership is checked before each step and each row, so removal is how decoding for a
    * consumer is stopped.
    */
   public synchronized boolean isConsumer(ImageConsumer ic) {
      return consumers.contains(ic);
   }

   /**
    * After removal, no further rows reach ic once the next membership check runs.
    */
   public synchronized void removeConsumer(ImageConsumer ic) {
      if (isConsumer(ic)) {
         consumers.removeElement(ic);
      }
   }

   public void startProduction(ImageConsumer ic) {
      addConsumer(ic);
   }

   /**
    * Parses the source again and decodes it to ic. After STATICIMAGEDONE, a consumer still
    * registered is also sent IMAGEERROR and removed. Any exception is stored for getErrorMsg and
    * reported as IMAGEERROR to a consumer still registered.
    */
   public void requestTopDownLeftRightResend(ImageConsumer ic) {
      try {
         ImageInfo image = loadImageInfo(ic);
         if (isConsumer(ic)) {
            decodeImage(image, ic);
         }
         if (isConsumer(ic)) {
            ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
            if (isConsumer(ic)) {
               ic.imageComplete(ImageConsumer.IMAGEERROR);
               removeConsumer(ic);
            }
         }
      } catch (Exception e) {
         errorMsg = e.toString();
         if (isConsumer(ic)) {
            ic.imageComplete(ImageConsumer.IMAGEERROR);
            removeConsumer(ic);
         }
      }
   }

   /**
    * Opens the source chosen at construction: the file path when it is the only source, else the
    * byte array, else the URL, downloaded on every call. Sends dimensions, color model and hints,
    * checking membership before each call, and returns null when ic is not registered.
    */
   private ImageInfo loadImageInfo(ImageConsumer ic) throws AWTException {
      ImageInfo image = null;
      if (isConsumer(ic)) {
         try {
            if (sourceUrl == null && filePath != null
                    && sourceBytes == null) {
               image = getImageInfo(filePath, pageIndex);
            } else {
               PositionedByteStream byteStream;
               if (sourceBytes != null) {
                  byteStream = new PositionedByteStream(sourceBytes);
               } else {
                 byteStream = new PositionedByteStream(FileIo.readUrl(sourceUrl, false));
               }
               image = readImageInfo(sourceUrl, byteStream, pageIndex);
            }
         } catch (MalformedURLException e) {
            throw new AWTException(e.toString());
         } catch (IOException e) {
            throw new AWTException(e.toString());
         } catch (UnknownFileFormatException e) {
            throw new AWTException(e.toString());
         }

         if (isConsumer(ic)) {
            ic.setDimensions(image.width, image.height);
            if (isConsumer(ic)) {
               ic.setColorModel(image.colorModel);
            }
         }
      }
      if (isConsumer(ic)) {
         ic.setHints(ImageConsumer.COMPLETESCANLINES
                 | ImageConsumer.SINGLEFRAME
                 | ImageConsumer.SINGLEPASS);
      }
      return image;
   }

   public String getErrorMsg() {
      return errorMsg;
   }

}
