package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing black span.
 *
 */
final class SpanMode implements Step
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
    public SpanMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Fetch fill, black and fill runs.
     */
    public final void step() throws IOException
    {
        // Fetch fill run.
        decoder.fetchFillRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            // The exit mode depends on the run that reached the width: 1 after the fill run and 4
            // after the black run.
            decoder.setMode(1);
            return;
        }

        // Fetch black run.
        decoder.fetchBlackRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            decoder.setMode(4);
            return;
        }

        // Switch state, fetch another fill run.
        decoder.setMode(5);
        // Mode 5 is set when the line continues past both runs.
        decoder.fetchFillRun();
    }
}
