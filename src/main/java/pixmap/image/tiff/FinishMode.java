package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for terminating the image.
 *
 */
final class FinishMode implements Step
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
    public FinishMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Switch state and terminate.
     */
    public final void step() throws IOException
    {
        decoder.setMode(7);
        // finishImage() is static, so this step does not depend on the decoder instance.
        TiffDecoder.finishImage();
    }
}
