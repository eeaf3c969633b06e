package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for terminating the image.
 *
 */
final class EndMode implements Step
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
    public EndMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Fetch end-of-image code.
     */
    public final void step() throws IOException
    {
        decoder.setMode(6);
        // The mode is set first; fetchEndCode() may still change it.
        decoder.fetchEndCode();
    }
}
