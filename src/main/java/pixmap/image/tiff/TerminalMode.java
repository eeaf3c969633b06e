package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for flushing the last scanline.
 *
 */
final class TerminalMode implements Step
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
    public TerminalMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Switch state and flush the line.
     */
    public final void step() throws IOException
    {
        // The mode is set before flushLine(), so that call can override it.
        decoder.setMode(3);
        decoder.flushLine();
    }
}
