package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing code runs.
 *
 */
final class ShiftMode implements Step
{
    /**
     * Owning decoder.
     */
    private TiffDecoder decoder;

    /**
     * Default constructor, remember parent decoder.
     *
     * @param tiffDecoder owning decoder
     */
    public ShiftMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Fetch two black runs.
     */
    public final void step() throws IOException
    {
        // Fetch black run, check end of line.
        decoder.fetchBlackRun();
        if (decoder.column >= decoder.width)
        {
            // A full line after the first black run skips the second.
            decoder.setMode(3);
            return;
        }

        // Switch state, fetch next black run.
        decoder.setMode(6);
        // The mode is set before the second fetch, which may override it.
        decoder.fetchBlackRun();
    }
}
