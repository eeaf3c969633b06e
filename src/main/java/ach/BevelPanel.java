package ach;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A panel that holds one component and draws a frame around it.
 * Modes: 0 = plain frame (an unselected thumbnail), 1 = sunken, 2 = raised,
 * 3 = selected (a thumbnail marked by the catalog).
 */
public class BevelPanel extends Panel {

	private int bevelMode;

	public BevelPanel(int mode) {
		super(new BorderLayout());
		bevelMode = mode;
	}

	public int getBevelMode() {
		return bevelMode;
	}

	public void setBevelMode(int mode) {
		bevelMode = mode;
		repaint();
	}

	public Insets getInsets() {
		return new Insets(2, 2, 2, 2);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		Color light = Color.white, dark = Color.gray;
		if (bevelMode == 1 || bevelMode == 3) {
			light = Color.gray;
			dark = Color.white;
		}
		if (bevelMode == 3) {
			g.setColor(Color.blue);
			g.drawRect(1, 1, d.width - 3, d.height - 3);
		} else if (bevelMode == 0) {
			light = dark = getBackground();
		}
		g.setColor(light);
		g.drawLine(0, 0, d.width - 1, 0);
		g.drawLine(0, 0, 0, d.height - 1);
		g.setColor(dark);
		g.drawLine(d.width - 1, 0, d.width - 1, d.height - 1);
		g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
	}
}
