package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing a black span.
 *
 */
final class BlackMode implements Step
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
    public BlackMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Process black span.
     */
    public final void step() throws IOException
    {
        // Switch state, fetch black run.
        decoder.setMode(3);
        // The mode is set before the fetch, so fetchBlackRun() can override it.
        decoder.fetchBlackRun();
    }
}
