package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing pass code.
 *
 */
final class PassMode implements Step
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
    public PassMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Switch state and fetch a white run.
     */
    public final void step() throws IOException
    {
        // The mode is set first; fetchWhiteRun() can still change it.
        decoder.setMode(3);
        decoder.fetchWhiteRun();
    }
}
