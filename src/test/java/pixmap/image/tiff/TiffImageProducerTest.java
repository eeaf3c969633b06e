package pixmap.image.tiff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ach.TestViewer;
import ach.image.ImageInfo;
import java.awt.image.ImageConsumer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;
import pixmap.image.png.PngImageSourceTest.Collector;

/** The TIFF reader behind the registration check: strips as decodeImage reads them, and its consumers. */
public class TiffImageProducerTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // the producer asks for the registration, whose dialog then opens non-modal
        TestViewer.start();
    }

    /** Decodes one strip at offset 0 of data, set up as readHeaderAndPages leaves the producer. */
    private static ImageInfo decode(byte[] data, int compression, int bits, int width, int height) throws Throwable {
        TiffImageProducer producer = new TiffImageProducer();
        ImageInfo image = new ImageInfo();
        image.compression = compression;
        image.bitsPerSample = (short) bits;
        image.samplePlanes = 1;
        image.width = width;
        image.height = height;
        // Rows are padded to whole bytes: 4 pixels of 4 bits give (16 + 7) / 8 = 2 bytes a row.
        image.bytesPerRow = (width * bits + 7) / 8;
        set(producer, "fromFile", false);
        set(producer, "stream", new PositionedByteStream(data));
        set(producer, "stripOffsets", new int[] {0, 0});
        set(producer, "stripsPerImage", 1);
        set(producer, "rowsPerStrip", height);
        Method decode = TiffImageProducer.class.getDeclaredMethod("decodeImage", ImageInfo.class, ImageConsumer.class);
        decode.setAccessible(true);
        try {
            // The consumer is null; the test reads the decoded pixels from image afterwards.
            decode.invoke(producer, image, null);
        } catch (InvocationTargetException e) {
            // The cause is rethrown so the tests see the IOException itself, not the reflection
            // wrapper.
            throw e.getCause();
        }
        return image;
    }

    private static void set(TiffImageProducer producer, String name, Object value) throws Exception {
        Field f = TiffImageProducer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(producer, value);
    }

    @Test(timeout = 20000)
    public void uncompressedFourBitRowsUpToTheFileEnd() throws Throwable {
        byte[] data = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab};
        // Compression 1 is uncompressed in TIFF; six bytes are exactly three rows of two bytes, so
        // the last row ends at the end of data.
        assertArrayEquals(data, decode(data, 1, 4, 4, 3).packedPixels);
    }

    @Test(timeout = 20000)
    public void packBitsSkipsNoOpsTakesWideRowsAndEndsWithTheData() throws Throwable {
        // a row of 33000 bytes: runs of 125 copies, each after a no-op code 128
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] row = new byte[33000];
        for (int i = 0; i < row.length; i++) {
            if (i % 125 == 0) {
                // In PackBits, 128 is a no-op, and the byte 132, read as -124, repeats the next
                // byte 1 + 124 = 125 times.
                data.write(new byte[] {(byte) 128, (byte) (257 - 125), (byte) (i / 125)}, 0, 3);
            }
            row[i] = (byte) (i / 125);
        }
        // 32773 is PackBits compression; a row of 33000 bytes is wider than 32767.
        assertArrayEquals(row, decode(data.toByteArray(), 32773, 8, row.length, 1).bytePixels);
        try {
            // a literal of three bytes cut after two
            decode(new byte[] {2, 1, 2}, 32773, 8, 3, 1);
            fail("a cut stripe is read");
        } catch (IOException e) {
        }
    }

    @Test(timeout = 10000)
    public void everyConsumerAddedIsServed() throws Exception {
        // This is an "II" little-endian header with magic 42, and its first directory lies at
        // offset 8, just past these eight bytes.
        TiffImageProducer producer = new TiffImageProducer(new byte[] {'I', 'I', 42, 0, 8, 0, 0, 0}, 1);
        Collector[] consumers = new Collector[4];
        for (int i = 0; i < consumers.length; i++) {
            producer.addConsumer(consumers[i] = new Collector());
        }
        // unregistered, each one gets the refusal
        for (Collector c : consumers) {
            // This polls until each consumer has a status; the test's timeout ends a wait that
            // never does.
            while (c.status == 0) {
                Thread.sleep(20);
            }
            assertEquals(ImageConsumer.IMAGEERROR, c.status);
        }
    }
}
