package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for uncompressed data.
 *
 */
final class UncompressedMode implements Step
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
    public UncompressedMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Fetch a black and a white run.
     */
    public final void step() throws IOException
    {
        // Fetch black run.
        decoder.fetchBlackRun();

        // Check end of line.
        if (decoder.column >= decoder.width)
        {
            // A full line after the black run skips the white run.
            decoder.setMode(3);
            return;
        }

        // Fetch white run.
        decoder.setMode(6);
        // The mode is set before the fetch, which may still change it.
        decoder.fetchWhiteRun();
    }
}
