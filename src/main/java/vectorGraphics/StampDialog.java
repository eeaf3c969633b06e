/*
 * A modal AWT dialog for building a list of named stamps, each holding either text or an image
 * file path. Stamp names sit in stampList and the Stamp objects sit in the stamps vector, at the
 * same indices. Picking an entry copies it into the fields. Add and Edit unlock the fields, and OK
 * or Apply pass them to saveStamp, which appends a new stamp or replaces the selected one. Delete
 * removes the entry at the same index from both lists. Cancel and closing the window only dispose
 * the dialog. After the dialog closes, the caller reads the result through getStamps.
 */
package vectorGraphics;

import app.file.ParamUtil;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.IOException;

// StampDialog.java - stamp dialog

public final class StampDialog extends Dialog implements
	ActionListener, ItemListener {

	// components
	private Panel panel = new Panel();
	/**
	 * Shared by every addToGrid call below, which places each component through this one layout.
	 */
	private GridBagLayout layout = new GridBagLayout();
	/**
	 * Holds only the names; the index of an item here is its index in stamps.
	 */
	private List stampList = new List();
	private Button addButton = new Button(),
		editButton = new Button(), deleteButton = new Button();
	/**
	 * Groups the two type radios so that exactly one of them is checked.
	 */
	private CheckboxGroup typeGroup = new CheckboxGroup();
	private Checkbox textRadio = new Checkbox(), imageRadio = new Checkbox();
	private Label nameLabel = new Label(), typeLabel = new Label();
	/**
	 * Image path of an image stamp, typed by hand or filled in by Browse.
	 */
	private TextField nameField = new TextField(), fileField = new TextField();
	/**
	 * Text of a text stamp; the Date and Time buttons append tokens to it.
	 */
	private TextArea valueArea = new TextArea();
	private Button browseButton = new Button(), okButton = new Button(),
		applyButton = new Button(), cancelButton = new Button(),
		dateButton = new Button(), timeButton = new Button();

	// stamp list
	private java.util.Vector stamps = new java.util.Vector();

	// adding another item?
	private boolean adding = false;

	// image type
	private final static String imageTypeTitle = ach.Strings.imageLabel + " (" +
		ach.Strings.imageFormatLabel + "/" + ach.Strings.otherImageFormatLabel + ")";

	// constructor
	public StampDialog(Stamp[] existingStamps, Frame frame, String title,
		boolean modal) {
		super(frame, title, true);
		// Window events must be enabled so that processWindowEvent receives the closing event,
		// even though no WindowListener is registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		int cnt;
		// fill list of existing stamps
		for (cnt = 0; cnt < existingStamps.length; ++cnt) {
			// Both lists are filled in the same order, which keeps their indices aligned.
			stampList.add(existingStamps[cnt].stampName);
			stamps.addElement(existingStamps[cnt]);
		}
		// set up components
		try {

			Insets emptyInsets = new Insets(0, 0, 0, 0);

			// layout
			panel.setLayout(layout);

			// labels and listeners
			stampList.addActionListener(this);
			// Single-click selection arrives here as an item event; a double-click arrives through
			// the action listener.
			stampList.addItemListener(this);
			addButton.setLabel(ach.Strings.addLabel);
			addButton.addActionListener(this);
			editButton.setLabel(ach.Strings.editLabel);
			editButton.addActionListener(this);
			deleteButton.setLabel(ach.Strings.deleteLabel);
			deleteButton.addActionListener(this);
			nameLabel.setText(ach.Strings.nameLabel + ":");
			// The fields and radios start read-only; Add or Edit unlocks them through setEditing.
			nameField.setEditable(false);
			textRadio.setLabel(ach.Strings.textLabel);
			textRadio.setCheckboxGroup(typeGroup);
			textRadio.setEnabled(false);
			textRadio.addItemListener(this);
			imageRadio.setCheckboxGroup(typeGroup);
			imageRadio.setEnabled(false);
			imageRadio.setLabel(imageTypeTitle);
			imageRadio.addItemListener(this);
			// The spaces around the label make the button wider.
			dateButton.setLabel("   " + ach.Strings.dateLabel + "   ");
			dateButton.addActionListener(this);
			timeButton.setLabel("   " + ach.Strings.timeLabel + "   ");
			timeButton.addActionListener(this);
			okButton.setLabel("   " + ach.Strings.okLabel + "   ");
			okButton.addActionListener(this);
			applyButton.setLabel(ach.Strings.applyLabel);
			applyButton.addActionListener(this);
			cancelButton.setLabel(ach.Strings.cancelLabel);
			cancelButton.addActionListener(this);
			typeLabel.setText(ach.Strings.textLabel + ":");
			valueArea.setEditable(false);
			valueArea.setRows(2);
			valueArea.setColumns(25);
			browseButton.setLabel(ach.Strings.browseLabel + "...");
			browseButton.addActionListener(this);

			// add components
			ShapePropsDialog.addToGrid(panel, stampList, layout, 0, 0, 2, 3,
				0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				emptyInsets, 0, 0);
			ShapePropsDialog.addToGrid(panel, addButton, layout, 2, 0, 1, 1,
				0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				emptyInsets, 0, 0);
			ShapePropsDialog.addToGrid(panel, editButton, layout, 2, 1, 1, 1,
				0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				emptyInsets, 0, 0);
			ShapePropsDialog.addToGrid(panel, deleteButton, layout, 2, 2, 1, 1,
				0, 0, GridBagConstraints.SOUTH,
				GridBagConstraints.HORIZONTAL, emptyInsets, 0, 0);
			ShapePropsDialog.addToGrid(panel, nameLabel, layout, 0, 3, 1, 1,
				0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(10, 0, 0, 0), 0, 0);
			ShapePropsDialog.addToGrid(panel, nameField, layout, 0, 4, 2, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				emptyInsets, 0, 0);
			ShapePropsDialog.addToGrid(panel, imageRadio, layout, 0, 5, 2, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				emptyInsets, 0, 0);
			ShapePropsDialog.addToGrid(panel, textRadio, layout, 2, 5, 1, 1,
				0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				emptyInsets, 0, 0);
			ShapePropsDialog.addToGrid(panel, typeLabel, layout, 0, 6, 1, 1,
				0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
				emptyInsets, 0, 0);
			ShapePropsDialog.addToGrid(panel, valueArea, layout, 0, 7, 3, 1,
				0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, emptyInsets, 0, 0);
			ShapePropsDialog.addToGrid(panel, browseButton, layout, 2, 8, 1, 1,
				0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, emptyInsets, 0, 0);
			ShapePropsDialog.addToGrid(panel, fileField, layout, 0, 8, 2, 1,
				0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, emptyInsets, 0, 0);
			ShapePropsDialog.addToGrid(panel, dateButton, layout, 0, 9, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(8, 0, 0, 0), 0, 0);
			ShapePropsDialog.addToGrid(panel, timeButton, layout, 1, 9, 1, 1,
				0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(8, 4, 0, 4), 0, 0);
			ShapePropsDialog.addToGrid(panel, okButton, layout, 0, 10, 1, 1,
				0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(8, 0, 0, 0), 0, 0);
			ShapePropsDialog.addToGrid(panel, applyButton, layout, 1, 10, 1, 1,
				0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(8, 4, 0, 4), 0, 0);
			ShapePropsDialog.addToGrid(panel, cancelButton, layout, 2, 10, 1, 1,
				0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(8, 0, 0, 0), 0, 0);

			// add panel
			add(panel);
			pack();
			// The dialog is centred only on screens of at least 640x480. For example, a 1024x768
			// screen and a 300x400 dialog give a position of (362,184).
			Dimension sz = getToolkit().getScreenSize();
			if (sz.width >= 640 && sz.height >= 480) {
				move((sz.width - this.bounds().width) / 2,
					(sz.height - this.bounds().height) / 2);
			}

			// set default values
			if (existingStamps.length > 0) {
				// The first stamp is shown at once. With an empty list nothing is selected and the
				// fields stay blank.
				stampList.select(0);
				showSelected();
			}
			// The dialog opens in view-only mode until Add or Edit is pressed.
			setEditing(false);

		// fail gracefully if an exception occurs
		} catch (Exception e) {
			// If setup fails, the stack trace is printed and the dialog stays partly built.
			e.printStackTrace();
		}
	}

	// process window event
	protected final void processWindowEvent(WindowEvent evt) {
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			// Closing the window acts like Cancel and drops any edit that was not saved.
			cancelButton_actionPerformed();
		}
		// Calling the superclass keeps normal Dialog handling for every window event.
		super.processWindowEvent(evt);
	}

	// update enabled/disabled state of fields
	private void updateFieldStates() {
		// Only the input for the checked type is shown: the text area for text, or the path field
		// and Browse for an image.
		valueArea.setVisible(textRadio.getState());
		fileField.setVisible(imageRadio.getState());
		browseButton.setVisible(imageRadio.getState());
		if (textRadio.getState()) {
			typeLabel.setText(ach.Strings.textLabel + ":");
			dateButton.setEnabled(true);
			timeButton.setEnabled(true);
		} else {
			typeLabel.setText(imageTypeTitle + ":");
			valueArea.setColumns(25);
			dateButton.setEnabled(false);
			timeButton.setEnabled(false);
		}
		// The dialog is packed again because the visible components change its preferred size.
		pack();
	}

	// set editing mode to enabled/disabled
	private void setEditing(boolean e) {
		// The name field's editable state also serves as the edit-mode flag that saveStamp checks.
		nameField.setEditable(e);
		textRadio.setEnabled(e);
		imageRadio.setEnabled(e);
		valueArea.setEditable(e);
		fileField.setEditable(e);
	}

	// select from the list, show contents of the corresponding stamp
	private void showSelected() {
		// An item must be selected here. With none, getSelectedIndex returns -1 and elementAt
		// throws.
		nameField.setText(stampList.getSelectedItem());
		Stamp sv = (Stamp)stamps.elementAt(stampList.getSelectedIndex());
		// Any type other than TEXT is shown as an image stamp.
		if (sv.stampType == Stamp.TEXT) {
			textRadio.setState(true);
			valueArea.setText(sv.stampValue);
			fileField.setText("");
		} else {
			imageRadio.setState(true);
			fileField.setText(sv.stampValue);
			valueArea.setText("");
		}
		// The visible input is brought in line with the radio that was just set.
		updateFieldStates();
	}

	// save the stamp
	private void saveStamp() {
		// Outside edit mode nothing is saved, so Apply does nothing and OK only closes.
		if (nameField.isEditable()) {
			// get the values
			int newtype = Stamp.TEXT;
			// The value comes only from the field that matches the checked radio. For example,
			// with the image radio checked and the path field holding logo.gif, the new stamp gets
			// type IMAGE and value logo.gif, and any text in the area is ignored.
			String newvalue = valueArea.getText();
			if (imageRadio.getState()) {
				newtype = Stamp.IMAGE;
				newvalue = fileField.getText();
			}
			// An empty name saves nothing and leaves edit mode on, so the user can type a name and
			// try again.
			Stamp newstamp = null;
			// save them
			if (nameField.getText().length() > 0) {

				// create new stamp
				newstamp = new Stamp(nameField.getText(), newtype, newvalue);
				// add a new item to the list
				if (adding) {
					// A new stamp is appended to both lists and becomes the selection. adding
					// stays true, but nothing more is saved until Add or Edit unlocks the fields
					// again.
					stampList.add(nameField.getText());
					stamps.addElement(newstamp);
					addButton.setEnabled(true);
					stampList.select(stampList.getItemCount() - 1);
				} else {
					// The entry that is replaced is the one selected at the moment of saving.
					int idx = stampList.getSelectedIndex();
					// replace the item
					stampList.replaceItem(nameField.getText(), idx);
					// replace the stamp
					stamps.removeElementAt(idx);
					// Removing and then inserting at the same index swaps the stamp in place, so
					// it stays aligned with its renamed list item.
					stamps.insertElementAt(newstamp, idx);
					editButton.setEnabled(true);
					stampList.select(idx);
				}

				// set editing mode to disabled
				setEditing(false);
			}
		}
	}

	// process action event
	public final void actionPerformed(ActionEvent evt) {
		// list selection changed
		if (evt.getSource() == stampList) {
			// A double-click on an item shows that stamp.
			showSelected();
			// add button?
		} else if (evt.getSource() == addButton) {
			// Add clears the fields and unlocks them in adding mode. The type radios keep their
			// last state.
			nameField.setText("");
			fileField.setText("");
			valueArea.setText("");
			setEditing(true);
			addButton.setEnabled(false);
			// Edit stays available so the user can switch from adding to editing the selected
			// stamp.
			editButton.setEnabled(true);
			nameField.requestFocus();
			adding = true;
			// edit button?
		} else if (evt.getSource() == editButton) {
			// edit current item, but only if there is a current item
			if (stampList.getItemCount() > 0) {
				// The fields are reloaded from the selection before they are unlocked, which
				// discards any half-typed add.
				showSelected();
				setEditing(true);
				editButton.setEnabled(false);
				addButton.setEnabled(true);
				nameField.requestFocus();
				adding = false;
			}
			// delete button?
		} else if (evt.getSource() == deleteButton && stampList.getSelectedIndex() >= 0) {
			// The entry is removed at the same index from both lists to keep them aligned.
			int idx = stampList.getSelectedIndex();
			stampList.remove(idx);
			stamps.removeElementAt(idx);
			adding = false;
			addButton.setEnabled(true);
			editButton.setEnabled(true);
			// set editing mode to disabled
			setEditing(false);
			// the previous item, or after the first the new first one, is selected and shown
			if (stampList.getItemCount() > 0) {
				// For example, deleting index 3 selects index 2, and deleting index 0 selects the
				// new first entry.
				stampList.select(Math.max(idx - 1, 0));
				showSelected();
			}
			// browse button?
		} else if (evt.getSource() == browseButton) {
			// choose a file
			String filename = null;
			// A throwaway Frame serves as the parent for the file chooser and is disposed
			// afterwards.
			Frame fr = new Frame("");
			try {
				filename = ParamUtil.getFilename(fr, null, "", "", 0);
				if (filename != null) {
					// If no file name comes back, or an IOException occurs, the path field is left
					// unchanged.
					fileField.setText(filename);
				}
			} catch (IOException ex) {
			}
			fr.dispose();
			// date button?
		} else if (evt.getSource() == dateButton) {
			// The literal token is added at the end of the text, not at the caret. The button is
			// enabled only for text stamps.
			valueArea.append("%DATE");
			// time button?
		} else if (evt.getSource() == timeButton) {
			valueArea.append("%TIME");
			// ok button?
		} else if (evt.getSource() == okButton) {
			// OK saves any pending edit and then closes, while Apply saves and keeps the dialog
			// open.
			okButton_actionPerformed(evt);
			// apply button?
		} else if (evt.getSource() == applyButton) {
			applyButton_actionPerformed();
			// cancel button?
		} else if (evt.getSource() == cancelButton) {
			cancelButton_actionPerformed();
		}
	}

	// process item events
	public final void itemStateChanged(ItemEvent evt) {
		// list selection changed
		if (evt.getSource() == stampList) {
			// Selecting an entry overwrites the fields with that stamp, so unsaved typing is lost.
			showSelected();
			// one of the checkboxes changed
		} else if (evt.getSource() instanceof Checkbox) {
			// Switching between the two type radios swaps which input is shown.
			updateFieldStates();
		}
	}

	// ok button pressed
	private void okButton_actionPerformed(ActionEvent e) {
		// An edit with an empty name is dropped without notice when OK closes the dialog.
		saveStamp();
		dispose();
	}

	// apply button pressed
	private void applyButton_actionPerformed() {
		saveStamp();
	}

	// cancel button pressed
	private void cancelButton_actionPerformed() {
		// Changes already saved by Apply stay in stamps, and getStamps still returns them after
		// Cancel.
		dispose();
	}

	// return stamps
	public final Stamp[] getStamps() {
		// The array is a snapshot in list order and is empty if every stamp was deleted.
		Stamp[] result = new Stamp[stamps.size()];
		stamps.copyInto(result);
		return result;
	}
}
