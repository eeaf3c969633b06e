/*
 * Hands out each consecutive IDAT chunk of a PNG stream as a length-limited view of the image's
 * shared input. Between chunks it reads the next chunk header into the image's chunkLength and
 * chunkType fields; the first header must already be loaded when enumeration starts.
 */
package pixmap.image.png;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Enumeration over the image data chunks.
 *
 */
final class ChunkEnumeration implements Enumeration
{
    private InputStream stream;
    private PngImageSource image;
    private boolean first = true;

    public ChunkEnumeration(PngImageSource image)
    {
        this.image = image;
        stream = image.input;
    }

    public final Object nextElement()
    {
        first = false;
        return new LimitedInputStream(stream, image.chunkLength);
    }

    public final boolean hasMoreElements()
    {
        DataInputStream dataInput = new DataInputStream(stream);

        if (!first)
        {
            try
            {
                // Assumes the caller read the previous chunk's data to its end, so the shared
                // stream now sits at that chunk's CRC.
                dataInput.readInt();    // chunk CRC
                image.chunkConsumed = false;
                image.chunkLength = dataInput.readInt();
                image.chunkType = dataInput.readInt();
            }
            catch (IOException e)
            {
                return false;
            }
        }

        if (image.chunkType == 0x49444154)    // IDAT
        {
            return true;
        }

        return false;
    }
}
