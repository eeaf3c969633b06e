package vectorGraphics;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

/**
 * Handles the color and font characteristics of a shape.
 *
 */
public class ShapeProps implements Serializable {

	//the fill color the shape- null if no fill
	Color fillColor = null;
	//the outline color the shape- null if no outline
	Color outlineColor = null;
	//the text color 	
	Color textColor = null;
	// draw in xor mode
	boolean xorMode = false;
	/**
	 * Line width in pixels.
	 */
	int strokeWidth = 2;
	//the font
	Font font = new Font("SansSerif", Font.PLAIN, 12);
	//the font size
	double fontSize = 0.04;

	/**
	 * The stroke width keeps its default of 2.
	 */
	public ShapeProps(Color fillColor, Color outlineColor, Color textColor, boolean xorMode, Font font, double fontSize) {
		super();
		this.fillColor = fillColor;
		this.outlineColor = outlineColor;
		this.textColor = textColor;
		this.xorMode = xorMode;
		this.font = font;
		this.fontSize = fontSize;
	}

	public ShapeProps() {
		super();
	}
	/**
	 * Returns the fill color the shape- null if no fill.
	 * @return Color - the fill color 
	 */
	public Color getFillColor() {
		return fillColor;
	}

	/**
	 * Sets the fill color of the shape- null if no fill.
	 * @param c the new fill color
	 */
	public void setFillColor(Color c) {
		fillColor = c;
	}

	/**
	 * Returns the outline color of the shape- null if no outline.
	 * @return Color - the outline color 
	 */
	public Color getOutlineColor() {
		return outlineColor;
	}

	/**
	 * Sets the outline color of the shape- null if no outline.
	 * @param c the new outline color
	 */
	public void setOutlineColor(Color c) {
		outlineColor = c;
	}

	/**
	 * Returns the text color of the shape- null if no text color.
	 * @return Color - the text color 
	 */
	public Color getTextColor() {
		return textColor;
	}

	/**
	 * Sets the text color of the shape- null if no text color.
	 * @param c the new text color
	 */
	public void setTextColor(Color c) {
		textColor = c;
	}

	/**
	 * Sets the shape in XOR color mode.
	 */
	public void setXORMode(boolean v) {
		xorMode = v;
	}
	/**
	 * Returns whether the shape is in XOR color mode.
	 */
	public boolean getXORMode() {
		return xorMode;
	}

	/**
	 * Returns the font of the shape.
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * Sets the font used for text.
	 */
	public void setFont(Font f) {
		font = f;
	}

	/**
	 * Returns the size of the font.
	 */
	public double getFontSize() {
		return fontSize;
	}

	/**
	 * Sets the size of the font.
	 */
	public void setFontSize(double size) {
		fontSize = size;
	}

	/**
	 * Returns a space-separated list of color properties that match a the colors in ShapePropsDialog.colorValues.
	 * The properties are of the form: OUTLINECOLOR=RED FILLCOLOR=GREEN TEXTCOLOR=BLUE MODE=XOR.
	 * @return the color attribute string
	 */
	public String getColorDescription() {
		StringBuffer b = new StringBuffer();
		String attrName = "";

		// Pass 0 handles the outline, pass 1 the fill and pass 2 the text color.
		for (int ii = 0; ii <= 2; ii++) {
			//shortcut for no outlines and fills - only the text - if present - should go in the description
			if (getOutlineColor() == null && getFillColor() == null) {
				// Jumping straight to the text pass means neither outline nor fill appears when
				// both are null.
				ii = 2;
			}
			for (int i = 0; i < ShapePropsDialog.colorValues.length; i++) {
				Color shapeAttr = null;
				switch (ii) {
					case 0 	:
						shapeAttr = getOutlineColor();
						attrName = "OUTLINECOLOR";
						break;
					case 1 	:
						shapeAttr = getFillColor();
						attrName = "FILLCOLOR";
						break;
					case 2 	:
						shapeAttr = getTextColor();
						attrName = "TEXTCOLOR";
						break;
				}
				//don't write an empty text color
				if (ii == 2 && shapeAttr == null) {
					continue;
				}
				//see if attribute equals the current color value or both are null
				if ((ShapePropsDialog.colorValues[i] == null && shapeAttr == null) || (ShapePropsDialog.colorValues[i] != null && ShapePropsDialog.colorValues[i].equals(shapeAttr))) {
					// Every entry that matches is appended, so duplicate colors in the table
					// produce duplicate properties.
					b.append(" " + attrName + "=" + ShapePropsDialog.colorNames[i]);
				}
			}
		}
		//if not the normal mode
		if (xorMode) {
			b.append(" " + "MODE=XOR");
		}
		return b.toString();
	}

	/**
	 * Formats a double for description printing.
	 */
	static String formatDouble(double n) {
		// Cuts the text to at most 9 characters, with no rounding; 0.041666666666 becomes
		// "0.0416666".
		String s = Double.toString(n);
		int printLen = s.length();
		if (printLen > 9)
			printLen = 9;
		return s.substring(0, printLen);
	}

	/**
	 * Returns the font attributes of the shape as FONT and SIZE properties.
	 * @return the attribute string
	 */
	public String getFontDescription() {
		String fontStyle;
		fontStyle = font.getName();
		// Any style other than bold, italic or both (e.g. PLAIN) adds no suffix.
		switch (font.getStyle()) {
			case Font.BOLD :
				fontStyle += ".bold";
				break;
			case Font.ITALIC :
				fontStyle += ".italic";
				break;
			case Font.BOLD + Font.ITALIC :
				fontStyle += ".bolditalic";
				break;
		}
		// The result starts with a space, like the color description, so the two strings can be
		// joined directly.
		return " " + "FONT" + "=" + fontStyle + " " + "SIZE" + "=" + formatDouble(fontSize);

	}

}
