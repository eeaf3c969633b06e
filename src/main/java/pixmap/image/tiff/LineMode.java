package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for 1D lines.
 *
 */
final class LineMode implements Step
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
    public LineMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Fetch a black and a fill run.
     */
    public final void step() throws IOException
    {
        // Fetch black run.
        decoder.fetchBlackRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            // A full line after the black run skips the fill run.
            decoder.setMode(3);
            return;
        }

        // Switch state, fetch fill run.
        decoder.setMode(4);
        // The mode is set first, so fetchFillRun() can override it.
        decoder.fetchFillRun();
    }
}
