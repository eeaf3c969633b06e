package pixmap.image.tiff;

import java.io.ByteArrayInputStream;

/**
 * This ByteArrayInputStream provides access to the current position
 * within the buffer.<p>
 *
 */
final class PositionedByteStream extends ByteArrayInputStream
{
    /**
     * Holds the same array as the inherited buffer, so writes to it change what the stream reads.
     */
    byte[] data;

    public PositionedByteStream(final byte[] buf)
    {
        super(buf);
        this.data = buf;
    }

    public final long getPosition()
    {
        // Exposes the protected read offset of ByteArrayInputStream, which counts from the start
        // of the array.
        return pos;
    }

    public final long getLength()
    {
        // This is the end index of the valid data, not the remaining byte count.
        return count;
    }
}
