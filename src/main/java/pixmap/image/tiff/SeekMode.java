package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for seeking an eol marker.
 *
 */
final class SeekMode implements Step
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
    public SeekMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Seek the eol marker.
     */
    public final void step() throws IOException
    {
        decoder.setMode(7);
        // The mode is set before seekEol(), which may change it.
        decoder.seekEol();
    }
}
