package pixmap.image.tiff;

import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import org.junit.Test;

/** Bilevel images written by the JDK's TIFF writer, decoded strip by strip as TiffImageProducer does. */
public class TiffDecoderTest {

    /**
     * A multiple of 8, so every row packs into exactly 250 bytes with no padding bits.
     */
    private static final int WIDTH = 2000;

    // Row pairs at the end, black intervals past x = 1000 (every one is black from 10 to 1000): a
    // row above, then one whose last 2-D codes are a pass and a vertical code, or a pass and a
    // horizontal code ending in its second or its first run, with a0 white and then black.
    private static final int[][] TAILS = {
        {1950, 1960}, {}, {1900, 1950, 1960, 2000}, {1900, 2000},
        {1920, 1930}, {1980, 2000}, {1900, 1920, 1930, 2000}, {1900, 1980},
        {1920, 1930, 1950, 2000}, {}, {1900, 1920, 1930, 1950}, {1900, 2000},
    };

    /** Runs of 1900 white and 1849 black (extended make-up codes), 16 rows shifted and speckled from
        the row above, then the pairs. */
    private static boolean[][] pattern() {
        Random rnd = new Random(7);
        boolean[][] px = new boolean[18 + TAILS.length][WIDTH];
        for (int y = 0; y < px.length; y++) {
            for (int x = 0; x < WIDTH; x++) {
                if (y < 2) {
                    // Row 0 is 1900 white then 100 black. Row 1 is 1 white, 1849 black and 150
                    // white.
                    px[y][x] = y == 0 ? x >= 1900 : x > 0 && x < 1850;
                } else if (y < 18) {
                    // One pixel in 12 is random. The others copy one of the three pixels above,
                    // clamped to the row.
                    px[y][x] = rnd.nextInt(12) == 0 ? rnd.nextBoolean()
                            : px[y - 1][Math.min(WIDTH - 1, Math.max(0, x + rnd.nextInt(3) - 1))];
                } else {
                    int[] tail = TAILS[y - 18];
                    // Every pair row is black from 10 to 999, and the tail intervals are added on
                    // top.
                    px[y][x] = x >= 10 && x < 1000;
                    for (int k = 0; k < tail.length; k += 2) {
                        px[y][x] |= x >= tail[k] && x < tail[k + 1];
                    }
                }
            }
        }
        return px;
    }

    private static byte[] tiff(boolean[][] px, String compression, int t4Options, int fillOrder, int rowsPerStrip)
            throws Exception {
        // Index 0 is white and 1 is black, matching the packed rows, where black is 1.
        byte[] gray = {(byte) 255, 0};
        BufferedImage img = new BufferedImage(WIDTH, px.length, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, gray, gray, gray));
        for (int y = 0; y < px.length; y++) {
            for (int x = 0; x < WIDTH; x++) {
                img.getRaster().setSample(x, y, 0, px[y][x] ? 1 : 0);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType(compression);
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param));
        BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
        // Fill order 2 stores the bits of each byte lowest first.
        dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_FILL_ORDER), TIFFTag.TIFF_SHORT, 1,
                new char[] {(char) fillOrder}));
        dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), rowsPerStrip));
        // -1 leaves the T4Options field out.
        if (t4Options >= 0) {
            dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_T4_OPTIONS), TIFFTag.TIFF_LONG, 1,
                    new long[] {t4Options}));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, dir.getAsMetadata()), param);
        }
        return out.toByteArray();
    }

    /** Decodes height rows (more than are coded, if it says so) from the stream or from a file. */
    private static byte[] decode(byte[] tiff, int compression, int height, boolean fromFile) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
        TIFFField offsets = dir.getTIFFField(BaselineTIFFTagSet.TAG_STRIP_OFFSETS);
        // A single strip offset means one strip covers every requested row, including white rows
        // asked for past the coded height.
        int rowsPerStrip = offsets.getCount() == 1 ? height
                : dir.getTIFFField(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP).getAsInt(0);
        short fillOrder = (short) dir.getTIFFField(BaselineTIFFTagSet.TAG_FILL_ORDER).getAsInt(0);
        // Same as height * 250 here, because WIDTH is a multiple of 8.
        byte[] rows = new byte[height * (WIDTH + 7) / 8];
        File file = File.createTempFile("ccitt", ".tif");
        file.deleteOnExit();
        Files.write(file.toPath(), tiff);
        // try-with-resources skips closing a null resource, so only file reads open and close a
        // file.
        try (RandomAccessFile raf = fromFile ? new RandomAccessFile(file, "r") : null) {
            PositionedByteStream stream = fromFile ? null : new PositionedByteStream(tiff);
            TiffDecoder decoder = new TiffDecoder(WIDTH, height, false, raf, stream, compression, fillOrder);
            for (int row = 0; row < height; row++) {
                if (row % rowsPerStrip == 0) {
                    long offset = offsets.getAsLong(row / rowsPerStrip);
                    if (fromFile) {
                        raf.seek(offset);
                    } else {
                        stream.reset();
                        stream.skip(offset);
                    }
                    // The last strip can be shorter: with 30 rows in strips of 10 it is min(10, 30
                    // - 20) = 10, and a shorter remainder would be passed as is.
                    decoder.startStrip(Math.min(rowsPerStrip, height - row));
                }
                // TIFF compression 4 is T.6. Compressions 2 (Modified Huffman) and 3 (T.4) go
                // through decodeRow.
                if (compression == 4) {
                    decoder.decodeT6Row(row % rowsPerStrip, rows, row * ((WIDTH + 7) / 8));
                } else {
                    decoder.decodeRow(row % rowsPerStrip, rows, row * ((WIDTH + 7) / 8));
                }
            }
        }
        return rows;
    }

    /** The rows packed as the decoder writes them, black 1, with white rows to height. */
    private static byte[] packed(boolean[][] px, int height) {
        byte[] rows = new byte[height * (WIDTH + 7) / 8];
        for (int y = 0; y < px.length; y++) {
            for (int x = 0; x < WIDTH; x++) {
                if (px[y][x]) {
                    // The leftmost pixel takes the high bit: x = 9 sets 0x40 in byte 1 of its row.
                    rows[y * ((WIDTH + 7) / 8) + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return rows;
    }

    @Test(timeout = 20000)
    public void decodesModifiedHuffmanInBothFillOrders() throws Exception {
        boolean[][] px = pattern();
        for (int fillOrder = 1; fillOrder <= 2; fillOrder++) {
            // One strip holds all rows.
            byte[] tiff = tiff(px, "CCITT RLE", -1, fillOrder, px.length);
            assertArrayEquals("fill order " + fillOrder, packed(px, px.length), decode(tiff, 2, px.length, false));
        }
    }

    @Test(timeout = 20000)
    public void decodesT4OneAndTwoDimensionalWithAndWithoutFillBits() throws Exception {
        boolean[][] px = pattern();
        // T4Options bit 0: 2-D coding, bit 2: EOLs end on a byte; 2-D in strips of 10 rows
        for (int t4Options : new int[] {0, 4, 1, 5}) {
            // 2-D coding is split into strips of 10 rows, and 1-D coding is kept in one strip.
            // Cases with fill bits are read from a file and the others from the byte stream.
            byte[] tiff = tiff(px, "CCITT T.4", t4Options, 1, t4Options % 2 == 1 ? 10 : px.length);
            assertArrayEquals("T4Options " + t4Options, packed(px, px.length),
                    decode(tiff, 3, px.length, t4Options >= 4));
        }
    }

    @Test(timeout = 20000)
    public void decodesT6AndWhiteRowsAfterItsEnd() throws Exception {
        boolean[][] px = pattern();
        byte[] tiff = tiff(px, "CCITT T.6", -1, 1, px.length);
        // Two rows past the coded height must decode as white, all 0.
        assertArrayEquals(packed(px, px.length + 2), decode(tiff, 4, px.length + 2, true));
    }
}
