package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for 2D horizontal coding.
 *
 */
final class TwoDimMode implements Step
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
    public TwoDimMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Fetch two fill runs and a black run.
     */
    public final void step() throws IOException
    {
        // Fetch fill run.
        decoder.fetchFillRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            // Each end-of-line exit picks a different mode depending on how many fill runs were
            // completed: 1 after the first and 2 after the second.
            decoder.setMode(1);
            return;
        }

        // Fetch next fill run, check end of line.
        decoder.fetchFillRun();
        if (decoder.column >= decoder.width)
        {
            decoder.setMode(2);
            return;
        }

        // More data to process, fetch black run.
        decoder.setMode(5);
        // Mode 5 is used only when both fill runs finished before the line width.
        decoder.fetchBlackRun();
    }
}
