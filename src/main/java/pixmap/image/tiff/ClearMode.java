package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for fetching code runs.
 *
 */
final class ClearMode implements Step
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
    public ClearMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Process a codeword.
     */
    public final void step() throws IOException
    {
        // Fetch fill run.
        decoder.fetchFillRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            // The exit mode is 1 or 2, depending on how many fill runs were completed.
            decoder.setMode(1);
            return;
        }

        // Fetch next fill run.
        decoder.fetchFillRun();
        if (decoder.column >= decoder.width)
        {
            decoder.setMode(2);
            return;
        }

        // Line continues.
        decoder.setMode(5);
        // The third run fetched here is a white run, not a fill run.
        decoder.fetchWhiteRun();
    }
}
