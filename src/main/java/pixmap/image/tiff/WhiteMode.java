package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing a white span.
 *
 */
final class WhiteMode implements Step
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
    public WhiteMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Always moves to mode 1 and fetches a fill run; there is no end-of-line check here.
     */
    public final void step() throws IOException
    {
        // Switch state, fetch fill run.
        decoder.setMode(1);
        decoder.fetchFillRun();
    }
}
