package pixmap.image.tiff;

import java.io.IOException;

/**
 * A single step of the decoder's state machine. Implementations read and
 * modify the decoder state.<p>
 *
 */
interface Step
{
    /**
     * Each step sets the decoder's next mode and reads input, and may throw on I/O failure.
     */
    void step() throws IOException;
}
