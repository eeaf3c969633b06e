/*
 * AWT message boxes, built by four constructors. The first is an alert whose text is split at CRLF
 * into centered labels. The second is that alert with a text field or text area for input. The
 * third is an image box with OK and Info buttons. The fourth is a registration box with a
 * read-only text area and, depending on the user values and the title, OK alone, OK plus Register,
 * or fields for number, name and organization. Each constructor first waits on the shared busy
 * flag. Every closing path goes through cleanUp, which checks and stores registration input,
 * disposes the box and a HiddenFrame owner, then runs the continuation.
 */
package ach;

import app.file.ParamUtil;
import app.file.pr;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.util.Hashtable;

public class OkBox extends AppDialog {

	/**
	 * Box most recently shown or painted; dispose clears it and showCurrentOkBox raises it.
	 */
	public static OkBox currentOkBox;
	private Button
		okButton = new Button("  OK  "),
		clearButton = new Button(" "+Strings.clearText+" "),
		infoButton = new Button(" "+Strings.infoText+"... "),
		registerButton = new Button(" "+Strings.registerText+"... ");
	private Label
		regNumLabel = new Label(Strings.regNumText+":"),
		userNameLabel = new Label(Strings.userNameText+":"),
		orgLabel = new Label(Strings.orgText+":");
	private TextField
		userNameField = new TextField(25),
		orgField = new TextField(25),
		regNumField = new TextField(8);
	/**
	 * Set only by the constructor that takes an input field size, so getInput needs a box built
	 * that way.
	 */
	private TextComponent inputField;
	private SplashCanvas imagePanel = null;
	/**
	 * Registration values: the read-only fields are filled from this table, and cleanUp writes the
	 * checked number, name and organization back into it.
	 */
	private Hashtable values = null;
	/**
	 * Continuation run as the last step of cleanUp, after this box and a HiddenFrame owner are
	 * disposed.
	 */
	private Runnable callback = null;
	private Frame owner;
	/**
	 * hasRegKey blocks window close and Enter while set; needsRepaint lets paint repaint the image
	 * and pack only once. The version test compares strings, so "1.0.2" sorts below "1.1" and
	 * gives false.
	 */
	private boolean
		hasRegKey = false,
		needsRepaint = true,
		isJava11OrLater = System.getProperty("java.version").compareTo("1.1")>=0;
	/**
	 * Shared across all instances: each constructor spins until it is false and then sets it, and
	 * only cleanUp or the info button clears it, so a box that is never cleaned up blocks the next
	 * one from being built. A box built on the event thread does not wait, as the open box can
	 * only be closed through that thread.
	 */
	private static boolean busy = false;


	// OkBox for alerts
	public OkBox(
		Frame parent,
		String title,
		String text) {

		super(parent, title, true);

		// wait while another box is busy
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		} while (busy && !EventQueue.isDispatchThread());
		busy = true;

		owner = parent;

		Panel okPanel = new Panel();
		int lineBreak = 0;
		String currentText = text;
		okPanel.setLayout(new GridLayout(0,1));
		// One centered label per CRLF-separated line. For "Error", CRLF, "Retry", the first pass
		// adds "Error" and keeps "Retry". The next pass finds no break, adds "Retry" and ends the
		// loop. A CRLF at index 0 is not split, since only a positive index counts.
		do {
			if ((lineBreak = currentText.indexOf("\r\n")) > 0) {
				Label label = new Label(currentText.substring(0, lineBreak), Label.CENTER);
				label.setFont(new Font("Helvetica", Font.PLAIN, 12)); 
				okPanel.add(label);
				currentText = currentText.substring(lineBreak+2);
			} else if (currentText != null && !currentText.equals("")) {
				Label label = new Label(currentText, Label.CENTER);
				label.setFont(new Font("Helvetica", Font.PLAIN, 12)); 
				okPanel.add(label);
			}
		} while (lineBreak > 0);

		add("Center", okPanel);

		Panel buttonPanel = new Panel();
		buttonPanel.add(okButton);
		add("South", buttonPanel);

		// Starts at 320 wide with room for the frame insets, then pack fits the box to the labels
		// and button.
		resize(320, 120+insets().top+insets().bottom);
		pack();
		centerOnScreen();
		okButton.requestFocus();

		setResizable(false);
	}


	public OkBox(
		Frame parent,
		String title,
		String text,
		int inputFieldSize) {

		this(parent, title, text);

		// Up to 160 columns gives a one-line field of that width; larger sizes give a 5 by 80 text
		// area, in which Enter is passed on instead of closing the box. The field joins component
		// 0, the label panel the alert constructor added first.
		if (inputFieldSize <= 160)
			inputField = new TextField(inputFieldSize);
		else
			inputField = new TextArea(5, 80);
		((Container)getComponent(0)).add(inputField);

		// Resizing is allowed only while pack grows the box for the new field, then locked again.
		setResizable(true);
		pack();
		centerOnScreen();
		setResizable(false);
		inputField.requestFocus();
	}


	// OkBox with an image
	public OkBox(
		Frame parent,
		String title,
		Image image,
		String name,
		String copyright,
		String message) {

		super(parent, title, true);

		// wait while another box is busy
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		} while (busy && !EventQueue.isDispatchThread());
		busy = true;

		owner = parent;

		imagePanel = new SplashCanvas(image, name, copyright);
		add("Center", imagePanel);

		Panel okPanel = new Panel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		okPanel.setLayout(gbl);

		Label label = new Label(message);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(2, 4, 4, 4);
		gbl.setConstraints(label, gbc);
		okPanel.add(label);

		gbc.gridwidth = 1;
		gbl.setConstraints(okButton, gbc);
		okPanel.add(okButton);
		gbl.setConstraints(infoButton, gbc);
		okPanel.add(infoButton);
		add("South", okPanel);

		validate();

		// prevent FAT dialog for Java 1.0.2
		if (!isJava11OrLater)
			resize(320, 130);

		// getWidth and getHeight give -1 until the image is loaded, so sizing waits first. A 100
		// by 40 image gets 120 by 50 plus insets and the button panel height.
		waitForImage(image);

		pack();
		resize(
			Math.max(image.getWidth(this), 120) + insets().left + insets().right,
			Math.max(image.getHeight(this), 50) + insets().top + insets().bottom + okPanel.minimumSize().height);

		centerOnScreen();

		okButton.requestFocus();

		setResizable(false);
	}


	// OkBox for registration
	public OkBox(
		Frame parent,
		String title,
		String message,
		String text,
		Image image,
		Hashtable userValues,
		Runnable continuation) {

		// Modal only when ParamUtil.codeBase is null.
		super(parent, title, (ParamUtil.codeBase==null));

		// wait while another box is busy
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		} while (busy && !EventQueue.isDispatchThread());
		busy = true;

		owner = parent;
		callback = continuation;
		values = userValues;

		// A title containing Strings.titleMarker gives OK and Register and blocks closing until
		// OK.
		hasRegKey = title.indexOf(Strings.titleMarker) >= 0;

		// to lay out vertically from top
		setLayout(new BorderLayout());

		Font plainFont = null;
		// to lay out horizontally from left
		Panel textPanel = new Panel();
		textPanel.setLayout(new BorderLayout());
		textPanel.setBackground(Color.white);

		Label boldMessage = new Label(message);
		// Sizes below 12 are raised to 12: a 10-point dialog font gives 13-point bold for the
		// message and 12-point plain elsewhere. Without a font all components keep their defaults.
		Font font = getFont();
		if (font != null) {
			int fontSize = font.getSize();
			if (fontSize < 12) fontSize = 12;
			boldMessage.setFont(new Font(font.getName(), Font.BOLD, fontSize+1));
			plainFont = new Font(font.getName(), Font.PLAIN, fontSize);
		}
		textPanel.add("North", boldMessage);

		// to create pre-formatted text area
		TextArea boxText;
		if (image == null)
			boxText = new TextArea(text, 13, 72);
		else boxText = new TextArea(text, 8, 64);
		// Compared by reference, so help lines and the Java version are appended only when message
		// is the very DemoLocal.s_keyHelpTitle object.
		if (message == DemoLocal.s_keyHelpTitle) {
			boxText.setText(text+"\r\n"+
				Strings.helpText1+"\r\n"+Strings.helpText2+
				"\r\nVersion: "+"3.2.0"+", Java version: "+System.getProperty("java.version"));
		}

		if (plainFont != null) {
			boxText.setFont(plainFont);
			regNumLabel.setFont(plainFont);
			regNumField.setFont(plainFont);
			userNameLabel.setFont(plainFont);
			userNameField.setFont(plainFont);
			orgLabel.setFont(plainFont);
			orgField.setFont(plainFont);
			okButton.setFont(plainFont);
			registerButton.setFont(plainFont);
			clearButton.setFont(plainFont);
		}

		// set yellow background
		boxText.setBackground(new Color(255,255,231));
		boxText.setEditable(false);

		textPanel.add("Center", boxText);
		add("West", textPanel);

		if (image != null) {

			imagePanel = new SplashCanvas(image, null, null);
			add("East", imagePanel);

		}

		Panel buttonPanel = new Panel();
		// With a user-values table and no registration title, the number field shows a mask. The
		// mask does not parse, so parseRegNum returns 0 and cleanUp stores nothing.
		if (userValues == null) {
			buttonPanel.add(okButton);
		} else if (hasRegKey) {
			buttonPanel.add(okButton);
			buttonPanel.add(registerButton);
		} else {
			layoutRegistrationFields(buttonPanel);
			// create "blank" input strings
			regNumField.setEditable(false);
			regNumField.setText("****************");
			userNameField.setEditable(false);
			userNameField.setText((String)userValues.get(pr.s_UserName));
			orgField.setEditable(false);
			orgField.setText((String)userValues.get(pr.s_UserOrg));
		}
		setBackgroundRecursive(buttonPanel);
		add("South", buttonPanel);

		validate();

		// prevent FAT dialog for Java 1.0.2
		if (!isJava11OrLater)
			resize(320, 130);

		if (image != null) {
			waitForImage(image);
			// Sized after loading so pack uses the image's real width and height.
			imagePanel.resize(image.getWidth(this), image.getHeight(this));
		}

		pack();
		centerOnScreen();
		requestFocus();
	}


	/**
	 * Only screens of at least 640 by 480 get the box centered; smaller ones leave it where it is.
	 */
	private void centerOnScreen() {
		Dimension d = getToolkit().getScreenSize();
		// to center OkBox
 		if (d.width >= 640 && d.height >= 480)
			move((d.width -bounds().width)/2, (d.height-bounds().height)/2);

	}


	// set background color of all components, too
	private void setBackgroundRecursive(Component comp) {

		comp.setBackground(Color.lightGray);
		if (comp instanceof Container) {
			Container cont = (Container)comp;
			for (int i=0; i<cont.countComponents(); i++)
				setBackgroundRecursive(cont.getComponent(i));
		}
	}


	/**
	 * The box becomes current and DelayedFocusThread starts before super.show, since for a modal
	 * dialog that call returns only after the box is hidden.
	 */
	public void show() {
		currentOkBox = this;
		(new DelayedFocusThread(this)).start();
 		super.show();
	}

	public void run() {
		show();
 	}

	/**
	 * Empty or non-numeric text gives 0, which cleanUp treats as no registration entered.
	 */
	private int parseRegNum() {

		try {
			return Integer.parseInt(regNumField.getText());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/** get text entered into this dialog */
	public String getInput() {
		return inputField.getText();
	}


	/**
	 * Rows: name label and field, then number label and field ending the row; the organization
	 * label and field, OK and Clear follow on the next row with default constraints. The Register
	 * handler reuses this on the existing panel.
	 */
	private void layoutRegistrationFields(Container buttons) {

		GridBagLayout gbl = new GridBagLayout();
		buttons.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		// lay out fields for registration numer and name
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(userNameLabel, gbc);
		buttons.add(userNameLabel);
		buttons.add(userNameField);

		gbc.insets = new Insets(0, 12, 6, 0);
		gbl.setConstraints(regNumLabel, gbc);
		buttons.add(regNumLabel);
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(regNumField, gbc);
		buttons.add(regNumField);

		gbc.gridwidth = 1;
		buttons.add(orgLabel);
		buttons.add(orgField);

		buttons.add(okButton);
		buttons.add(clearButton);
	}


	private void waitForImage(Image image) {

		// Waits under tracker id 5; an interrupt is ignored and may end the wait before loading
		// finishes.
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 5);
		try {tracker.waitForID(5);}
		catch (InterruptedException e) {}
	}


	public void paint(Graphics g) {

		// Each paint makes this box current and moves focus to an enabled input field.
		currentOkBox = this;
		if (inputField != null && inputField.isEnabled()) {
			inputField.requestFocus();
		}

		if (imagePanel != null && needsRepaint) {
			imagePanel.repaint();
			needsRepaint = false;
			// to set proper size of dialog
			pack();
		}
	}


	public void dispose() {
		// Errors from super.dispose are swallowed so currentOkBox is still cleared.
		try {
			super.dispose();
		}
		catch (Throwable ex) {}
		currentOkBox = null;
	}


	public void cleanUp() {

		// Cleared first so the alert boxes built below do not wait on this box.
		busy = false;
		int regNum = 0;

		if ((regNum = parseRegNum()) != 0) {

			// An invalid number here, or an empty name below, shows an alert and returns without
			// disposing, so this box stays open for correction. Before Java 1.1 the alert is
			// disposed after 2 seconds.
			if (!CodeChecker.isValid(regNum)) {
				OkBox regBox = new OkBox(
					owner,
					getTitle(),
					Strings.regNumText+" "+Strings.invalidRegNumText);
				regBox.show();
				if (!isJava11OrLater) {
					try {
						Thread.sleep(2000);
						regBox.dispose();
						return;
					} catch (InterruptedException ex) {
						return;
					}
				}
				return;
			}

			if (userNameField.getText().length() == 0) {
				OkBox regBox = new OkBox(
					owner,
					getTitle(),
					Strings.userNameText+" "+Strings.emptyUserNameText);
				regBox.show();
				if (!isJava11OrLater) {
					try {
						Thread.sleep(2000);
						regBox.dispose();
						return;
					} catch (InterruptedException ex) {
						return;
					}
				}
				return;
			}

			// Stored only after both checks pass; the number goes in as an Integer.
			values.put(pr.s_RegNum, new Integer(regNum));
			values.put(pr.s_UserName, userNameField.getText());
			values.put(pr.s_UserOrg, orgField.getText());
		}

		try {
			dispose();
		}
		catch (NullPointerException ex) {}

		if (owner instanceof HiddenFrame) {
			((HiddenFrame)owner).dispose();
		}

		if (callback != null) callback.run();
	}


	public boolean handleEvent(Event e) {

		// WINDOW_DESTROY (to handle window-close event)
		if (e.id == Event.WINDOW_DESTROY && e.target instanceof OkBox) {
			if (hasRegKey)  // only allow window close after valid OK
				return true;
			cleanUp();
			return true;
		}

		else if (e.id == Event.ACTION_EVENT) {

			if (e.target == okButton) {
				cleanUp();
				return true;
			}

			else if (e.target == clearButton) {
				// Emptying the number makes parseRegNum return 0, so Clear closes the box without
				// storing anything.
				regNumField.setText("");
				cleanUp();
				return true;
			}

			else if (e.target == registerButton) {
				// create new registration buttons
				Container c = registerButton.getParent();
				// Swaps OK and Register for editable registration fields and clears hasRegKey, so
				// close and Enter then reach cleanUp.
				c.remove(registerButton);
				c.remove(okButton);
				layoutRegistrationFields(c);
				validate();
				pack();
				userNameField.requestFocus();
				hasRegKey = false;
				return true;
			}

			else if (e.target == infoButton) {

				// Cleared so the JVM info box is built at once; after it closes, cleanUp closes
				// this box too.
				busy = false;
				OkBox infoBox = new OkBox(
					owner,
					"Java Virtual Machine Info",
					Strings.jvmLabel+": "+System.getProperty("java.vendor")+"\r\n"+
					"Version: "+System.getProperty("java.version"));
				infoBox.show();
				if (!isJava11OrLater) {
					try {
						Thread.sleep(2000);
						infoBox.dispose();
					} catch (InterruptedException ex) {}
				}
				cleanUp();
				return true;
			}

			else return super.handleEvent(e);
		}

		else if (e.id == Event.KEY_PRESS && e.key == '\n') {  // on Enter
			// In a text area Enter goes to the area; otherwise it acts like OK unless closing is
			// blocked.
			if (inputField != null && inputField instanceof TextArea) {
				return super.handleEvent(e);
			} else {
				if (hasRegKey) return true; // only allow window close after valid OK
				cleanUp();
				return true;
			}
		}

		// anyway call super handleEvent() to handle text field actions
		else return super.handleEvent(e);
	}


	public static void showCurrentOkBox() {
		if (currentOkBox != null) {
			currentOkBox.toFront();
		}
	}
}
