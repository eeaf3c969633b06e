package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for terminating an empty page.
 *
 */
final class FlushMode implements Step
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
    public FlushMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Flush the page.
     */
    public final void step() throws IOException
    {
        decoder.setMode(7);
        // The mode is set first, so flushPage() can still change it.
        decoder.flushPage();
    }
}
