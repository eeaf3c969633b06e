package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing a run mode line.
 *
 */
final class RunMode implements Step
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
    public RunMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Process a run.
     */
    public final void step() throws IOException
    {
        // Fetch white run.
        decoder.fetchWhiteRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            // Once the white run reaches the line width, the line is finished and the remaining
            // runs are skipped.
            decoder.setMode(3);
            return;
        }

        // Switch state, fetch fill run.
        decoder.setMode(4);
        // The mode is switched before the fetch, so the fetch can override it.
        decoder.fetchFillRun();
    }
}
