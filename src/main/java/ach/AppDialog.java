/*
 * Thin Dialog base class: the three shorter constructors delegate to the full one and default the
 * title to an empty string and modality to false.
 */
package ach;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * Base class for the application's dialogs.
 */
public class AppDialog extends Dialog  {
    public AppDialog(Frame parent, String title, boolean modal)  {
        super(parent, title, modal);
    }
    public AppDialog(Frame parent)  {
        this(parent, "", false);
    }
    public AppDialog(Frame parent, boolean modal)  {
        this(parent, "", modal);
    }
    public AppDialog(Frame parent, String title)  {
        this(parent, title, false);
    }
    public void dispose()  {
        super.dispose();
    }
}
