/*
 * Caps reads from a wrapped stream at a chunk length, counting down the remaining bytes as they
 * are read or skipped. Once the count reaches zero it reports end of data, and it never closes the
 * wrapped stream.
 */
package pixmap.image.png;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Restricted input stream for chunk data.
 *
 */
public final class LimitedInputStream extends FilterInputStream
{
    /**
     * Bytes remaining in chunk.
     */
    private int remaining;

    /**
     * Remaining bytes on mark.
     */
    private int markedRemaining;

    public LimitedInputStream(final InputStream in, final int chunkLen)
    {
        super(in);
        remaining = chunkLen;
    }

    public final int read() throws IOException
    {
        int result;
        if (remaining > 0)
        {
            result = in.read();
            if (result != -1)
            {
                remaining--;
            }
            return result;
        }
        return -1;
    }

    public final int read(final byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    public final int read(final byte[] b, final int off, final int len) throws IOException
    {
        if (remaining > 0)
        {
            // Clamps the request so one call never reads past the chunk; for example, len 100 with
            // 30 remaining asks the inner stream for only 30 bytes.
            final int restLen = len > remaining ? remaining : len;
            final int result = in.read(b, off, restLen);
            if (result > 0)
            {
                remaining -= result;
            }
            return result;
        }
        return -1;
    }

    public final long skip(final long n) throws IOException
    {
        // Uses the same clamp as reading, so skipping stops at the chunk end.
        final long restLen = n > remaining ? remaining : n;
        final long result = in.skip(restLen);
        if (result > 0)
        {
            remaining -= result;
        }
        return result;
    }

    public final int available() throws IOException
    {
        final int result = in.available();
        // Reports the smaller of the inner stream's estimate and the bytes left in the chunk.
        if (result > remaining)
        {
            return remaining;
        }
        else
        {
            return result;
        }
    }

    public final void close()
    {
        // The underlying stream stays open.
    }

    public final void mark(final int readlimit)
    {
        // Saves the count alongside the inner mark, so reset restores both the position and the
        // limit together.
        markedRemaining = remaining;
        in.mark(readlimit);
    }

    public final void reset() throws IOException
    {
        in.reset();
        remaining = markedRemaining;
    }

    public final boolean markSupported()
    {
        return in.markSupported();
    }
}
