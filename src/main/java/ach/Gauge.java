package ach;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.util.Date;

/**
 * A small progress window with an optional cancel button; callers poll the public cancelled flag
 * after the window closes.
 */
public class Gauge extends Frame implements Runnable {

	public	boolean cancelled = false;
	/**
	 * Static, so it applies to every Gauge built afterwards; when false, the frame is laid out but
	 * never shown.
	 */
	public	static boolean visible = true;

	private	Button	cancelBtn = new Button(DemoLocal.s_cancel);

	private boolean wasPainted = false;
	private boolean updated = false;

	private	long			startTime;
	private	ProgressBar		progressBar = null;

	Panel labelPanel = new Panel();
	Panel buttonPanel = new Panel();

	public Gauge(String title, String label, int minValue, int maxValue, boolean withButton) {
		super(title);
		setLayout(new BorderLayout());

		labelPanel.add(new Label(label));
		labelPanel.setBackground(Color.lightGray);
		add("North", labelPanel);
		
		progressBar = new ProgressBar(minValue, maxValue);
		progressBar.setBackground(Color.lightGray);
		add("Center", progressBar);
		
		if (withButton) {
			buttonPanel.add(cancelBtn);
			buttonPanel.setBackground(Color.lightGray);
			add("South", buttonPanel);
		}
		
		setBackground(Color.lightGray);
		validate();
		// on Java 1.0, show and hide the frame once before pack():
		if (System.getProperty("java.version").compareTo("1.1") < 0 && visible) {
			show();
			resize(60, 50);
			hide();
		}
		pack();

		// size the frame to the label (at least 200 wide) plus the bar and button:
		int labelWidth = labelPanel.size().width;
		if (labelWidth < 200){
			labelWidth = 200;			
		}
		// Example: a label 150 wide is raised to 200, so with insets of 4 on each side the frame
		// is 208 wide.
		int ww = insets().left + insets().right + labelWidth;
		// The 30 pixels are for the progress bar; if withButton is false, buttonPanel was never
		// added and its height stays 0.
		int wh = insets().top + insets().bottom + 30 +
		labelPanel.size().height + buttonPanel.size().height;
		if (wh < 60) { wh = 60; }

		resize(ww, wh);
		progressBar.resize(labelWidth, 30);

		// center on screen, if there is enough room
		Dimension ds;
		// The frame is only centred on screens of at least 640x480; on smaller screens it stays at
		// its default position.
		if ((ds = getToolkit().getScreenSize()).width >= 640
		&& ds.height >= 480) {
			move((ds.width - size().width) / 2, (ds.height - size().height) / 2);
		}
		validate();

		if (visible) {
			show();
			requestFocus();
		}
	} // Gauge()

	public Gauge(String title, String label) {
		this(title, label, 0, 100, true);
	} // Gauge()


	//--------------------------------------------------------------------
	// Implement Runnable

	public void run() { }


	//--------------------------------------------------------------------
	// Event handling

	public boolean handleEvent(Event event) {

		// ignore the window close request:
		if (event.id == Event.WINDOW_DESTROY && event.target instanceof Gauge) {
			return true;
		}
		if (event.id == Event.ACTION_EVENT) {
			if (event.target == cancelBtn) {
				cancelled = true;
				hide(); // the working thread disposes it; disposing here too can leave that thread waiting for ever
				return true;
			}
			else { return super.handleEvent(event); }
		}
		if (event.id == Event.KEY_PRESS && event.key == Event.ESCAPE) {
			cancelled = true;
			hide(); // the working thread disposes it; disposing here too can leave that thread waiting for ever
			return true;
		}
		return super.handleEvent(event);
	} // handleEvent


	//--------------------------------------------------------------------

	public void paint(Graphics g) {
		try {
			if (progressBar != null) {
				Rectangle bounds = progressBar.bounds();
				Graphics barGraphics = progressBar.getGraphics();
				barGraphics.clearRect(0, 0, bounds.width, bounds.height);
				progressBar.paint(barGraphics);
				barGraphics.dispose();
			}
			wasPainted = true;
		} catch (Throwable e) { }
		super.paint(g);
	} // paint()

	//--------------------------------------------------------------------

	public void setValue(int value) {
		// Until the first paint has run, each call asks for a repaint so the frame and labels
		// appear.
		if (!wasPainted) { repaint(); }

		// The bar is repainted only when the value changes, to avoid redrawing on repeated values.
		if (value != progressBar.value) {
			progressBar.value = value;
			Graphics barGraphics = progressBar.getGraphics();
			progressBar.paint(barGraphics);
			// null once the gauge is disposed, while a worker may still report
			if (barGraphics != null) barGraphics.dispose();
		}

		// startTime records the moment of the first update only; later calls leave it as it is.
		if (!updated) {
			updated = true;
			startTime = (new java.util.Date()).getTime();
		}
	} // setValue()

	//--------------------------------------------------------------------

	public void dispose() {
		super.dispose();
		// Closing the gauge brings back any OkBox that is still pending, so it is not left hidden
		// behind other windows.
		if (OkBox.currentOkBox != null) {
			OkBox.showCurrentOkBox();
		}
	}

	//--------------------------------------------------------------------

	public int getValue() { return progressBar.value; }

} // class Gauge
