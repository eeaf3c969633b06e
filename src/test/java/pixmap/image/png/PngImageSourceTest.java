package pixmap.image.png;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import org.junit.Test;

public class PngImageSourceTest {

    /** Consumer that turns what it is given into ARGB through the delivered ColorModel. */
    public static final class Collector implements ImageConsumer {
        public int width, height, status;
        public int[] argb;
        public boolean bytes;
        /**
         * Released by imageComplete, so produce waits for the end whether startProduction delivers
         * on this thread or on another.
         */
        private final CountDownLatch done = new CountDownLatch(1);

        /** Starts a production and waits for its imageComplete. */
        public static Collector produce(ImageProducer producer) throws InterruptedException {
            Collector c = new Collector();
            producer.startProduction(c);
            c.done.await();
            return c;
        }

        /**
         * argb is allocated here, so setDimensions has to come before any setPixels.
         */
        public void setDimensions(int w, int h) { width = w; height = h; argb = new int[w * h]; }
        public void setProperties(Hashtable props) {}
        public void setColorModel(ColorModel cm) {}
        public void setHints(int hints) {}
        public void setPixels(int x, int y, int w, int h, ColorModel cm, byte[] px, int off, int scan) {
            // Records that at least one byte delivery arrived. check compares this with the
            // expected kind.
            bytes = true;
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++)
                    argb[(y + j) * width + x + i] = cm.getRGB(px[off + j * scan + i] & 0xff);
        }
        public void setPixels(int x, int y, int w, int h, ColorModel cm, int[] px, int off, int scan) {
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++)
                    argb[(y + j) * width + x + i] = cm.getRGB(px[off + j * scan + i]);
        }
        public void imageComplete(int s) { status = s; done.countDown(); }
    }

    /**
     * One seeded stream serves every image and palette, so adding or reordering cases changes
     * their pixels.
     */
    private static final Random RND = new Random(7);
    private static final int W = 37, H = 23;

    /** An image of the given model; samples are gradients with noise, 16-bit ones multiples of 257. */
    private static BufferedImage image(ColorModel cm, int max) {
        WritableRaster r = cm.createCompatibleWritableRaster(W, H);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                for (int b = 0; b < r.getNumBands(); b++) {
                    // v can exceed the maximum and wraps. For 16 bits, v % 256 * 257 makes both
                    // bytes equal, for example 200 * 257 = 0xC8C8, so a shift by 8 gives exactly
                    // 200.
                    int v = x * 7 + y * 13 + b * 50 + RND.nextInt(4);
                    r.setSample(x, y, b, max == 65535 ? v % 256 * 257 : v % (max + 1));
                }
        return new BufferedImage(cm, r, false, null);
    }

    private static IndexColorModel palette(int bits, int size, boolean grey) {
        byte[] c = new byte[size * (grey ? 3 : 4)];
        for (int i = 0; i < c.length; i++)
            c[i] = (byte) (grey ? i / 3 * 255 / (size - 1) : RND.nextInt(256));
        // A palette with alpha makes the writer emit tRNS.
        return new IndexColorModel(bits, size, c, 0, !grey);
    }

    private static ComponentColorModel component(int space, boolean alpha, int type) {
        return new ComponentColorModel(ColorSpace.getInstance(space), alpha, false,
                alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, type);
    }

    private static byte[] png(BufferedImage img, boolean interlaced) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        // MODE_DEFAULT lets the JDK writer interlace with Adam7. MODE_DISABLED writes plain rows.
        p.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
        w.setOutput(ios);
        w.write(null, new IIOImage(img, null, null), p);
        ios.close();
        return out.toByteArray();
    }

    /**
     * A PNG of an 8-bit RGB image with the filter types in turn (javax.imageio writes only 0, 1
     * and 4), a text chunk to skip, and the data in three IDAT chunks, one of them empty.
     */
    private static byte[] filteredPng(BufferedImage img) throws IOException {
        int n = img.getWidth() * 3;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // The three leading zero bytes give the first pixel a left neighbour of 0. The all-zero
        // prior row serves as the row above the first row.
        byte[] prior = new byte[n + 3], row = new byte[n + 3];
        for (int y = 0; y < img.getHeight(); y++) {
            int[] px = img.getRaster().getPixels(0, y, img.getWidth(), 1, (int[]) null);
            for (int i = 0; i < n; i++) row[i + 3] = (byte) px[i];
            // The filter type cycles through 0 to 4, one type per row.
            raw.write(y % 5);
            for (int i = 3; i < n + 3; i++) {
                int a = row[i - 3] & 255, b = prior[i] & 255, c = prior[i - 3] & 255;
                int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                // The predictors are None, Sub, Up, Average and Paeth. Paeth prefers a, then b, on
                // ties.
                int[] predictor = {0, a, b, (a + b) / 2, pa <= pb && pa <= pc ? a : pb <= pc ? b : c};
                // write keeps only the low byte, which gives the modulo-256 difference the filters
                // require.
                raw.write(row[i] - predictor[y % 5]);
            }
            // After the swap, prior holds this row. The next row overwrites row from index 3 on,
            // and its first three bytes stay 0.
            byte[] swap = prior; prior = row; row = swap;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(zip);
        z.write(raw.toByteArray());
        z.close();
        byte[] data = zip.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        // The PNG signature.
        o.writeLong(0x89504e470d0a1a0aL);
        // IHDR has 13 bytes: width, height, bit depth 8 and colour type 2 (RGB). The last three
        // bytes stay 0: deflate, filter method 0, no interlace.
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(img.getWidth()).putInt(img.getHeight()).put((byte) 8).put((byte) 2).array());
        chunk(o, "tEXt", "Comment\0skipped".getBytes());
        // The zlib stream is split after 5 bytes, with an empty IDAT in between, so the decoder
        // must join the data across chunks.
        chunk(o, "IDAT", Arrays.copyOf(data, 5));
        chunk(o, "IDAT", new byte[0]);
        chunk(o, "IDAT", Arrays.copyOfRange(data, 5, data.length));
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data but not the length.
        crc.update(type.getBytes());
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    /** The source's ARGB: raw samples scaled to 8 bits for grey and RGB, the model's for the rest. */
    public static int[] argb(BufferedImage img) {
        int[] out = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        if (img.getColorModel() instanceof ComponentColorModel) {
            // The shift is 0 for 8-bit samples and 8 for 16-bit samples.
            int shift = img.getSampleModel().getSampleSize(0) - 8;
            for (int i = 0; i < out.length; i++) {
                int[] s = img.getRaster().getPixel(i % img.getWidth(), i / img.getWidth(), (int[]) null);
                for (int b = 0; b < s.length; b++) s[b] >>= shift;
                int n = s.length;
                // One or two bands are grey, optionally with alpha, and 0x10101 copies the grey
                // into R, G and B: 0x80 gives 0x808080. Three or four bands are RGB with optional
                // alpha.
                out[i] = n <= 2 ? (n == 2 ? s[1] : 255) << 24 | s[0] * 0x10101
                        : (n == 4 ? s[3] : 255) << 24 | s[0] << 16 | s[1] << 8 | s[2];
            }
        }
        return out;
    }

    /** Produces twice from one source and checks both deliveries against the source pixels. */
    public static void check(String name, ImageProducer source, BufferedImage img, boolean bytes) throws Exception {
        // A second round checks that the same source can deliver again.
        for (int round = 0; round < 2; round++) {
            Collector c = Collector.produce(source);
            assertEquals(name, ImageConsumer.STATICIMAGEDONE, c.status);
            assertEquals(name, img.getWidth() + "x" + img.getHeight(), c.width + "x" + c.height);
            assertEquals(name, bytes, c.bytes);
            assertArrayEquals(name, argb(img), c.argb);
        }
    }

    @Test(timeout = 30000)
    public void decodesEveryColourTypeAndDeliversAgain() throws Exception {
        Object[][] cases = {
            {"palette 8 + tRNS", image(palette(8, 200, false), 199), true},
            {"palette 4", image(palette(4, 16, false), 15), true},
            {"grey 1", image(palette(1, 2, true), 1), false},
            {"grey 2", image(palette(2, 4, true), 3), false},
            {"grey 8", image(component(ColorSpace.CS_GRAY, false, DataBuffer.TYPE_BYTE), 255), false},
            {"grey 16", image(component(ColorSpace.CS_GRAY, false, DataBuffer.TYPE_USHORT), 65535), false},
            {"grey+alpha 8", image(component(ColorSpace.CS_GRAY, true, DataBuffer.TYPE_BYTE), 255), false},
            {"RGB 8", image(component(ColorSpace.CS_sRGB, false, DataBuffer.TYPE_BYTE), 255), false},
            {"RGBA 8", image(component(ColorSpace.CS_sRGB, true, DataBuffer.TYPE_BYTE), 255), false},
            {"RGB 16", image(component(ColorSpace.CS_sRGB, false, DataBuffer.TYPE_USHORT), 65535), false},
            {"RGBA 16", image(component(ColorSpace.CS_sRGB, true, DataBuffer.TYPE_USHORT), 65535), false},
        };
        for (Object[] c : cases)
            for (boolean interlaced : new boolean[] {false, true}) {
                BufferedImage img = (BufferedImage) c[1];
                PngImageSource source = new PngImageSource(new ByteArrayInputStream(png(img, interlaced)));
                check(c[0] + (interlaced ? " interlaced" : ""), source, img, (Boolean) c[2]);
            }
        // cases[7] is "RGB 8", the three-byte-sample image that filteredPng expects.
        BufferedImage rgb = (BufferedImage) cases[7][1];
        check("filters 0-4", new PngImageSource(new ByteArrayInputStream(filteredPng(rgb))), rgb, false);
    }

    @Test(timeout = 10000)
    public void brokenFileFailsAtOnce() throws Exception {
        byte[] good = png(image(component(ColorSpace.CS_sRGB, false, DataBuffer.TYPE_BYTE), 255), false);
        byte[] corrupt = good.clone();
        // The file ends with IEND's 12 bytes and then IDAT's 4-byte CRC, so length - 17 is the
        // last byte of the zlib data.
        corrupt[good.length - 17] ^= 0x55;    // in the zlib checksum
        byte[][] broken = {Arrays.copyOf(good, 20), Arrays.copyOf(good, good.length / 2),
            Arrays.copyOf(good, good.length - 12), corrupt, "GIF89a not a PNG".getBytes()};
        for (int i = 0; i < broken.length; i++) {
            try {
                // Each case must throw IOException from the constructor itself.
                new PngImageSource(new ByteArrayInputStream(broken[i]));
                fail("case " + i + " decoded");
            } catch (IOException expected) {
            }
        }
    }
}
