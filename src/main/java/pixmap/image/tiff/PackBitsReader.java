package pixmap.image.tiff;

import app.file.FileIo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements a pack-bits decompression stream for tiff files.<p>
 *
 */
final class PackBitsReader
{
    /** Current read position. */
    private int pos = 2048;

    /** Filled buffer size. */
    private int limit = 2048;

    /** Input buffer. */
    private byte[] buffer = new byte[2048];

    /** Count remaining literal bytes. */
    private int literalRemaining = 0;

    /** Count remaining repeated bytes. */
    private int repeatRemaining = 0;

    /** Repeat mode pixel value. */
    private int repeatValue = 0;

    /** Last control byte. */
    private int lastCode = 0;

    /** RandomAccessFile reference */
    private RandomAccessFile file;

    /** ByteArrayInputStream reference */
    private ByteArrayInputStream stream;

    /**
     * Remember the data source; the file is used when it is not null.
     */
    PackBitsReader(final RandomAccessFile rfile, final ByteArrayInputStream memoryStream)
    {
        // reset() empties the buffer by setting pos equal to limit, so the first decodeByte() call
        // forces a read.
        reset();
        file = rfile;
        stream = memoryStream;
    }

    /**
     * Reset the decoder to run another stripe.
     */
    public final void reset()
    {
        // Setting pos to limit marks the buffer as empty, which forces a refill on the next read.
        // Pending literal and repeat counts are dropped.
        pos = 2048;
        limit = 2048;
        literalRemaining = 0;
        repeatRemaining = 0;
    }

    /**
     * Support function to fill the input buffer.
     */
    private int nextByte() throws IOException
    {
        if (pos >= limit)
        {
            if (file != null)
            {
                // The file takes priority whenever it is set; the memory stream is used only when
                // the file is null.
                limit = FileIo.readFully(file, buffer);
            }
            else
            {
                limit = FileIo.readFully(stream, buffer);
            }
            // If readFully returns fewer bytes than the buffer holds, limit is set to that count.
            if (limit <= 0)
            {
                throw new IOException("Unexpected end of file");
            }
            pos = 0;
        }
        return (buffer[pos++] & 0xff);
    }

    /**
     * Decode the next byte.
     *
     * @return uncompressed byte
     */
    public final int decodeByte() throws IOException
    {
        // Repeats are checked before literals; a control byte only ever sets one of the two
        // counts.
        if (repeatRemaining > 0)
        {
            // Repeated pixel mode.
            repeatRemaining--;
            return repeatValue;
        }

        if (literalRemaining > 0)
        {
            // Raw literal bytes mode.
            literalRemaining--;
            return nextByte();
        }

        // Byte analysis mode.
        lastCode = nextByte();

        // A code n from 0 to 127 means n+1 literal bytes: this one plus n more. For example, 2
        // yields 3 bytes.
        if (lastCode < 128)
        {
            // Next byte literal mode.
            literalRemaining = lastCode;
            return nextByte();
        }
        else if (lastCode > 128)
        {
            // Repeat next pixel mode.
            repeatRemaining = 256 - lastCode;
            // A code c from 129 to 255 yields 257-c copies of the next byte. For example, 254
            // yields 3 copies: this one plus 2 more.
            repeatValue = nextByte();
            return repeatValue;
        }
        else
        {
            // Control byte 128 is a no-op: skip it and decode the next byte.
            return decodeByte();
        }
    }
}
