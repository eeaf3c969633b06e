package ach.image.bmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.Test;
import pixmap.image.png.PngImageSourceTest;
import pixmap.image.png.PngImageSourceTest.Collector;

public class BmpImageProducerTest {

    private static BufferedImage image(int type) {
        BufferedImage img = new BufferedImage(37, 23, type);
        // A fixed seed keeps the pixels, and any failure, the same from run to run.
        Random rnd = new Random(3);
        for (int y = 0; y < 23; y++)
            for (int x = 0; x < 37; x++)
                img.setRGB(x, y, rnd.nextInt());
        return img;
    }

    private static byte[] bmp(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "bmp", out);
        return out.toByteArray();
    }

    @Test(timeout = 10000)
    public void decodesPaletteAndRgb() throws Exception {
        // The last argument of check expects byte pixels for the indexed BMP and int pixels for
        // the BGR one.
        for (int type : new int[] {BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_3BYTE_BGR}) {
            BufferedImage img = image(type);
            PngImageSourceTest.check("BMP " + type, new BmpImageProducer(new ByteArrayInputStream(bmp(img))), img,
                    type == BufferedImage.TYPE_BYTE_INDEXED);
        }
    }

    @Test(timeout = 10000)
    public void brokenFileGivesError() throws Exception {
        byte[] file = bmp(image(BufferedImage.TYPE_3BYTE_BGR));
        // Thirty bytes end inside the headers, and half the file ends inside the pixel data. Both
        // cuts must end production with IMAGEERROR and leave an error message.
        for (byte[] broken : new byte[][] {Arrays.copyOf(file, 30), Arrays.copyOf(file, file.length / 2)}) {
            BmpImageProducer producer = new BmpImageProducer(new ByteArrayInputStream(broken));
            assertEquals(ImageConsumer.IMAGEERROR, Collector.produce(producer).status);
            assertNotNull(producer.getErrorMsg());
        }
    }
}
