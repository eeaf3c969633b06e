package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for code processing.
 *
 */
final class CodeMode implements Step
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
    public CodeMode(final TiffDecoder tiffDecoder)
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
            // The exit mode shows how many fill runs were completed: 1 or 2.
            decoder.setMode(1);
            return;
        }

        // Fetch next fill run.
        decoder.fetchFillRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            decoder.setMode(2);
            return;
        }

        // Switch state, fetch another fill run.
        decoder.setMode(3);
        // The third fill run is fetched only after mode 3 is set.
        decoder.fetchFillRun();
    }
}
