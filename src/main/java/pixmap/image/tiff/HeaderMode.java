package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for starting a scanline.
 *
 */
final class HeaderMode implements Step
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
    public HeaderMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Skip header bits.
     */
    public final void step() throws IOException
    {
        // The mode is set before skipHeader(), so that call can change it.
        decoder.setMode(8);
        decoder.skipHeader();
    }
}
