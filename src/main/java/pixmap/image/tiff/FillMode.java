package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing a fill span.
 *
 */
final class FillMode implements Step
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
    public FillMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Process fill span.
     */
    public final void step() throws IOException
    {
        // Switch state, process input.
        decoder.setMode(4);
        // Mode 4 is re-selected, so this step keeps repeating until processFillSpan() changes the
        // mode.
        decoder.processFillSpan();
    }
}
