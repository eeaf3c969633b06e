package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing 2D extensions.
 *
 */
final class ExtMode implements Step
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
    public ExtMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Fetch two white runs.
     */
    public final void step() throws IOException
    {
        // Fetch white run.
        decoder.fetchWhiteRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            // A full line after the first white run skips the second.
            decoder.setMode(3);
            return;
        }

        // Switch state, fetch next white run.
        decoder.setMode(6);
        // The mode is switched before the second fetch, which may replace it.
        decoder.fetchWhiteRun();
    }
}
