package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing long span codes.
 *
 */
final class ComplexMode implements Step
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
    public ComplexMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Process a complex fill span.
     */
    public final void step() throws IOException
    {
        // Fetch fill run.
        decoder.fetchFillRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            // The exit mode rises with each completed fill run: 1, 2 and then 3.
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

        // Fetch third fill run, check end of line.
        decoder.fetchFillRun();
        if (decoder.column >= decoder.width)
        {
            decoder.setMode(3);
            return;
        }

        // Switch state, fetch another fill run.
        decoder.setMode(4);
        // After three fill runs without reaching the width, mode 4 is set and a fourth fill run is
        // fetched.
        decoder.fetchFillRun();
    }
}
