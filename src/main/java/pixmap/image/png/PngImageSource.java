package pixmap.image.png;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

/**
 * PNG decoder.<p>
 * The stream is decoded and closed by the constructor, so a broken file fails there with an
 * <code>IOException</code>. The pixels are kept, and every consumer gets them on a thread of its
 * own: palette images as bytes with an <code>IndexColorModel</code>, all others as ints with the
 * default RGB model.
 */
public class PngImageSource implements ImageProducer
{
    private static final int IHDR = 0x49484452;
    private static final int PLTE = 0x504c5445;
    private static final int TRNS = 0x74524e53;
    private static final int IDAT = 0x49444154;
    private static final int IEND = 0x49454e44;

    /**
     * Bit depths allowed per colour type, as a mask of the depths 1, 2, 4, 8 and 16.
     */
    private static final int[] DEPTHS = {31, 0, 24, 15, 24, 0, 24};

    /**
     * Start and step of the Adam7 passes 1 to 7; pass 0 is the whole of an image that is not
     * interlaced.
     */
    private static final int[] X0 = {0, 0, 4, 0, 2, 0, 1, 0};
    private static final int[] Y0 = {0, 0, 0, 4, 0, 2, 0, 1};
    private static final int[] DX = {1, 8, 8, 4, 4, 2, 2, 1};
    private static final int[] DY = {1, 8, 8, 8, 4, 4, 2, 2};

    /**
     * The stream and the header of the current chunk, shared with ChunkEnumeration.
     */
    InputStream input;
    int chunkLength;
    int chunkType;
    boolean chunkConsumed;

    private int width;
    private int height;
    private int bitDepth;
    private int colorType;
    private int channels;
    private boolean interlaced;
    private byte[] palette;
    private byte[] transparency;

    private ColorModel colorModel;
    private byte[] bytePixels;
    private int[] intPixels;
    private Vector consumers = new Vector();

    /**
     * Decodes the PNG image and closes the stream.
     *
     * @param in stream positioned at the PNG signature
     * @exception java.io.IOException The stream is no PNG image, is broken or ends early.
     */
    public PngImageSource(final InputStream in) throws IOException
    {
        input = new BufferedInputStream(in);
        try
        {
            decode(new DataInputStream(input));
        }
        catch (EOFException e)
        {
            throw new EOFException("PNG file truncated");
        }
        finally
        {
            input.close();
        }
    }

    private void decode(final DataInputStream data) throws IOException
    {
        if (data.readLong() != 0x89504e470d0a1a0aL)
        {
            throw new IOException("No PNG file");
        }
        readChunkHeader(data);
        while (chunkType != IEND)
        {
            if (chunkLength < 0)
            {
                throw new IOException("Bad PNG chunk length");
            }
            if (chunkType == IDAT && colorModel == null)
            {
                // Reads all consecutive IDAT chunks and loads the header of the chunk after them.
                readImage();
                continue;
            }
            if (chunkType == IHDR && chunkLength == 13)
            {
                width = data.readInt();
                height = data.readInt();
                bitDepth = data.readUnsignedByte();
                colorType = data.readUnsignedByte();
                final int methods = data.readUnsignedShort();    // compression and filter method
                final int interlace = data.readUnsignedByte();
                channels = colorType == 2 ? 3 : colorType == 4 ? 2 : colorType == 6 ? 4 : 1;
                final long rowBits = (long) width * channels * bitDepth;
                if (colorType > 6 || (DEPTHS[colorType] & bitDepth) == 0 || Integer.bitCount(bitDepth) != 1
                    || methods != 0 || interlace > 1 || width <= 0 || height <= 0
                    || rowBits > Integer.MAX_VALUE || (long) width * height > Integer.MAX_VALUE / 8)
                {
                    throw new IOException("Unsupported PNG header");
                }
                interlaced = interlace == 1;
            }
            else if ((chunkType == PLTE || chunkType == TRNS) && chunkLength <= 768)
            {
                final byte[] body = new byte[chunkLength];
                data.readFully(body);
                if (chunkType == PLTE)
                {
                    palette = body;
                }
                else
                {
                    transparency = body;
                }
            }
            else
            {
                final InputStream body = new LimitedInputStream(input, chunkLength);
                while (body.skip(chunkLength) > 0 || body.read() >= 0)
                {
                    // A skip that gets nowhere is followed by a read, which tells the chunk end.
                }
            }
            data.readInt();    // CRC, not checked
            chunkConsumed = true;
            readChunkHeader(data);
        }
        if (colorModel == null)
        {
            throw new IOException("No PNG image data");
        }
    }

    private void readChunkHeader(final DataInputStream data) throws IOException
    {
        chunkLength = data.readInt();
        chunkType = data.readInt();
        chunkConsumed = false;
    }

    /**
     * Inflates and unfilters the image data, starting with the IDAT header already loaded.
     */
    private void readImage() throws IOException
    {
        if (width == 0 || colorType == 3 && (palette == null || palette.length == 0 || palette.length % 3 != 0))
        {
            throw new IOException("PNG header or palette missing");
        }
        final SequenceInputStream chunks = new SequenceInputStream(new ChunkEnumeration(this));
        final InflaterInputStream zip = new InflaterInputStream(chunks);
        final DataInputStream rows = new DataInputStream(zip);
        if (colorType == 3)
        {
            bytePixels = new byte[width * height];
        }
        else
        {
            intPixels = new int[width * height];
        }

        // Colour key of grey and RGB images: the 16-bit samples that are transparent.
        int[] key = null;
        if ((colorType == 0 || colorType == 2) && transparency != null && transparency.length >= channels * 2)
        {
            key = new int[3];
            for (int i = 0; i < 3; i++)
            {
                final int j = colorType == 0 ? 0 : 2 * i;
                key[i] = (transparency[j] & 0xff) << 8 | transparency[j + 1] & 0xff;
            }
        }

        final int bpp = Math.max(1, channels * bitDepth / 8);
        for (int pass = interlaced ? 1 : 0; pass < (interlaced ? 8 : 1); pass++)
        {
            final int w = (width - X0[pass] + DX[pass] - 1) / DX[pass];
            if (w <= 0)
            {
                continue;
            }
            // Byte 0 of a row is its filter type; the previous row starts as zeros in each pass.
            byte[] row = new byte[1 + (int) (((long) w * channels * bitDepth + 7) / 8)];
            byte[] prior = new byte[row.length];
            for (int y = Y0[pass]; y < height; y += DY[pass])
            {
                rows.readFully(row);
                unfilter(row, prior, bpp);
                storeRow(row, y * width + X0[pass], DX[pass], w, key);
                final byte[] swap = prior;
                prior = row;
                row = swap;
            }
        }

        // The rest of the compressed data is read so that its checksum is checked, then the rest
        // of the chunks, which loads the header of the next chunk.
        final byte[] buffer = new byte[512];
        while (zip.read(buffer) >= 0)
        {
        }
        while (chunks.read(buffer) >= 0)
        {
        }
        if (chunkType == IDAT)
        {
            // ChunkEnumeration ends without an error when the stream ends.
            throw new EOFException();
        }

        if (colorType == 3)
        {
            final int size = palette.length / 3;
            final byte[] map = new byte[size * 4];
            for (int i = 0; i < size; i++)
            {
                System.arraycopy(palette, i * 3, map, i * 4, 3);
                map[i * 4 + 3] = transparency != null && i < transparency.length ? transparency[i] : (byte) 255;
            }
            colorModel = new IndexColorModel(8, size, map, 0, true);
        }
        else
        {
            colorModel = ColorModel.getRGBdefault();
        }
    }

    private static void unfilter(final byte[] row, final byte[] prior, final int bpp) throws IOException
    {
        final int type = row[0];
        if (type < 0 || type > 4)
        {
            throw new IOException("Bad PNG filter type " + type);
        }
        for (int i = 1; i < row.length; i++)
        {
            final int a = i > bpp ? row[i - bpp] & 0xff : 0;
            final int b = prior[i] & 0xff;
            final int c = i > bpp ? prior[i - bpp] & 0xff : 0;
            switch (type)
            {
                case 1:
                    row[i] += a;
                    break;
                case 2:
                    row[i] += b;
                    break;
                case 3:
                    row[i] += (a + b) >> 1;
                    break;
                case 4:
                    // Paeth: the neighbour nearest to a + b - c.
                    final int pa = Math.abs(b - c);
                    final int pb = Math.abs(a - c);
                    final int pc = Math.abs(a + b - 2 * c);
                    row[i] += pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores w pixels of an unfiltered row from pixel position pos on, step pixels apart.
     */
    private void storeRow(final byte[] row, int pos, final int step, final int w, final int[] key)
    {
        final int max = (1 << bitDepth) - 1;
        for (int i = 0; i < w; i++, pos += step)
        {
            final int s = i * channels;
            final int r = sample(row, s);
            if (bytePixels != null)
            {
                bytePixels[pos] = (byte) r;
                continue;
            }
            final int g = channels >= 3 ? sample(row, s + 1) : r;
            final int b = channels >= 3 ? sample(row, s + 2) : r;
            int a = max;
            if (channels == 2 || channels == 4)
            {
                a = sample(row, s + channels - 1);
            }
            else if (key != null && r == key[0] && g == key[1] && b == key[2])
            {
                a = 0;
            }
            intPixels[pos] = scale(a, max) << 24 | scale(r, max) << 16 | scale(g, max) << 8 | scale(b, max);
        }
    }

    /**
     * Sample number index of a row, counted from its byte 1.
     */
    private int sample(final byte[] row, final int index)
    {
        if (bitDepth == 16)
        {
            return (row[1 + 2 * index] & 0xff) << 8 | row[2 + 2 * index] & 0xff;
        }
        final int bit = index * bitDepth;
        return row[1 + (bit >> 3)] >> (8 - bitDepth - (bit & 7)) & (1 << bitDepth) - 1;
    }

    /**
     * Scales a sample of 0 to max to 0 to 255, rounded.
     */
    private static int scale(final int value, final int max)
    {
        return (value * 255 + max / 2) / max;
    }

    public void addConsumer(final ImageConsumer ic)
    {
        synchronized (this)
        {
            if (consumers.contains(ic))
            {
                return;
            }
            consumers.addElement(ic);
        }
        requestTopDownLeftRightResend(ic);
    }

    public synchronized boolean isConsumer(final ImageConsumer ic)
    {
        return consumers.contains(ic);
    }

    public synchronized void removeConsumer(final ImageConsumer ic)
    {
        consumers.removeElement(ic);
    }

    public void startProduction(final ImageConsumer ic)
    {
        addConsumer(ic);
    }

    /**
     * Delivers the image on a thread of its own, so that the caller returns at once as with the
     * other producers; a consumer that removes itself gets nothing more.
     */
    public void requestTopDownLeftRightResend(final ImageConsumer ic)
    {
        new Thread()
        {
            public void run()
            {
                if (isConsumer(ic))
                {
                    ic.setDimensions(width, height);
                }
                if (isConsumer(ic))
                {
                    ic.setColorModel(colorModel);
                }
                if (isConsumer(ic))
                {
                    ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                        | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
                }
                if (isConsumer(ic))
                {
                    if (bytePixels != null)
                    {
                        ic.setPixels(0, 0, width, height, colorModel, bytePixels, 0, width);
                    }
                    else
                    {
                        ic.setPixels(0, 0, width, height, colorModel, intPixels, 0, width);
                    }
                }
                if (isConsumer(ic))
                {
                    ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
                    removeConsumer(ic);
                }
            }
        }.start();
    }
}
