/*
 * Modal dialog that shows a message above Yes and No buttons and records which one closed it.
 * getAnswer stays CANCEL unless a button was pressed, and a HiddenFrame owner is disposed together
 * with the dialog.
 */
package ach;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

public class YesNoBox extends AppDialog {
	public static final int CANCEL = 0;

	public static final int YES = 1;

	public static final int NO = 2;

	private int answer = CANCEL;

	private Button yesButton = new Button(" "+Strings.yesText+" ");
	private Button noButton = new Button(" "+Strings.noText+" ");

	private Frame owner = null;

	public YesNoBox(Frame owner, String title, String msg) {
		super(owner, title, true);
		this.owner = owner;

		// add the message lines, each in its own panel
		int pos = 0;
		// Only the last CRLF splits the text: "A\r\nB\r\nC" gives one North label "A\r\nB" and a
		// Center label "C". A CRLF at index 0 is not split.
		do {
			pos = msg.lastIndexOf("\r\n");
			Container panel = new Panel();

			if (pos > 0) {
				panel.add(new Label(msg.substring(0, pos), Label.CENTER));
				msg = msg.substring(pos + 2);
				add("North", panel);
			} else {
				panel.add(new Label(msg, Label.CENTER));
				add("Center", panel);
			}
		} while (pos > 0);

		// add buttons in one panel
		Panel p;
				
		p = new Panel();
		p.add(yesButton);
		p.add(noButton);
		add("South", p);
		
		resize(320, 130);
		hide();
		resize(320, 120 + insets().top + insets().bottom);
		pack();
		
		// position to center of screen
		Dimension screenSize = getToolkit().getScreenSize();
		// On screens smaller than 640x480 the dialog keeps its default position.
		if (screenSize.width >= 640 && screenSize.height >= 480) {
			move((screenSize.width - bounds().width) / 2, (screenSize.height - bounds().height) / 2);
		}
		setResizable(false);
	}

	/**
	 * Only action events from the two buttons are consumed; all other events return false and are
	 * not passed to super.handleEvent.
	 */
	public boolean handleEvent(Event evt)  {
		if (evt.id == Event.ACTION_EVENT) {
			if (evt.target == yesButton)  {
				answer = YES;
				dispose();
				if (owner instanceof HiddenFrame)  {
					((HiddenFrame)owner).dispose();
				}
				return true;
			} 
            else if (evt.target == noButton)  {
                answer = NO;
                dispose();
                if (owner instanceof HiddenFrame)  {
                    ((HiddenFrame)owner).dispose();
                }
                return true;
            }
			return false;
		}
		return false;
	}

	/**
	 * Returns which button was pressed in the dialog.
	 * @return one of the values of YES, NO or CANCEL
	 */
	public int getAnswer() {
		return answer;
	}
}
