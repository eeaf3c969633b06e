package vectorGraphics;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/**
 * A color picker pops up a list of colors to choose from. The first button, labeled X,
 * closes the dialog without choosing a color.
 *
 */
public final class ColorPickerDialog extends Dialog implements ActionListener {

	//the panel to be used as the GUI
	private Panel panel = new Panel();
	//the current color chosen by the dialog
	private Color chosenColor = null;
	//the color values
	private Color[] colors;
	// the panel layout
	private GridLayout layout = new GridLayout();
	// the color buttons
	private Button[] buttons;

	//for constructing a single panel of color.
	public ColorPickerDialog(Color[] colors, Frame parent, String title, boolean modal) {

		//construct a modal (for the moment) dialog
		super(parent, title, true);

		// The array is kept, not copied; it must have at least one entry, because button 0 is the
		// cancel button.
		this.colors = colors;

		//receive window events
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		//build the buttons
		try {
			// Any failure is only printed, which can leave the dialog empty.
			buildButtons();
			add(panel);
			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//build the buttons
	private void buildButtons() {
		//set up the multirow panel
		layout.setColumns(1);
		layout.setRows(colors.length);
		panel.setLayout(layout);

		//add the buttons
		buttons = new Button[colors.length];
		for (int i = 0; i < colors.length; i++) {
			buttons[i] = new Button();
			//only the first button is labled
			if (i == 0)
				buttons[i].setLabel("X");
			buttons[i].setBackground(colors[i]);
			buttons[i].addActionListener(this);
			panel.add(buttons[i]);
		}
	}

	/**
	 * Closing the window disposes the dialog and leaves the chosen color as it was, null unless
	 * one was picked before.
	 */
	protected final void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			dispose();
		}
		super.processWindowEvent(e);
	}

	//return the color chosen by the user
	public final Color getChosenColor() {
		return chosenColor;
	}

	//handle target events here we care about button clicks
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof Button) {
			// if anything other than the null button is clicked, return selection
			if (e.getSource() != buttons[0])
				chosenColor = ((Button) e.getSource()).getBackground();
			dispose();
		} else {
			dispose();
		}
	}

}
