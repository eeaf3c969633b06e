package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing horizontal code.
 *
 */
final class HorizontalMode implements Step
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
    public HorizontalMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Fetch a white and a black run.
     */
    public final void step() throws IOException
    {
        // Fetch white run.
        decoder.fetchWhiteRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            // End of line is reached after the white run alone.
            decoder.setMode(3);
            return;
        }

        // Switch state, fetch black run.
        decoder.setMode(6);
        // The next mode is set before the black run is fetched, so the fetch may replace it.
        decoder.fetchBlackRun();
    }
}
