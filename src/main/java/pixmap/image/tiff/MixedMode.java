package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing code runs.
 *
 */
final class MixedMode implements Step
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
    public MixedMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Process a mixed code word.
     */
    public final void step() throws IOException
    {
        // Fetch fill run.
        decoder.fetchFillRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            // The exit mode depends on which run reached the width: mode 1 after the first fill
            // run and mode 4 after the white run.
            decoder.setMode(1);
            return;
        }

        // Fetch white run.
        decoder.fetchWhiteRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            decoder.setMode(4);
            return;
        }

        // Switch state, fetch another fill run.
        decoder.setMode(5);
        // Mode 5 is used only when neither run completed the line.
        decoder.fetchFillRun();
    }
}
