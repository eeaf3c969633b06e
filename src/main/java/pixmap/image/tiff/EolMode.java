package pixmap.image.tiff;

import java.io.IOException;

/**
 * Stepper subclass for processing a code line.
 *
 */
final class EolMode implements Step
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
    public EolMode(final TiffDecoder tiffDecoder)
    {
        decoder = tiffDecoder;
    }

    /**
     * Switch state and load the next run.
     */
    public final void step() throws IOException
    {
        // The mode is set before loading the run, so loadNextRun() can still change it.
        decoder.setMode(6);
        
        // Load next run values.
        decoder.loadNextRun();
    }
}
