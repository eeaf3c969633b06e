package ach;

import java.awt.Frame;

/**
 * A Frame that serves as an invisible parent for Dialogs.
 */
public final class HiddenFrame extends Frame  {
    /**
     * Creates a new HiddenFrame.
     */
    public HiddenFrame()  {
        super("Dummy");
    }
    /**
     * Override to release window resources.
     */
    public final void dispose()  {
        super.dispose();
    }
}
