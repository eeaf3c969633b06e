package vectorGraphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.util.StringTokenizer;

// TextShape2.java - text shape

public final class TextShape2 extends VectorShape {

	// x and y coordinates of the shape
	private double x, y;

	// text string
	String text;

	// construct text shape at given position with given graphics state
	public TextShape2(double x, double y, String text, Font font,
		double fontSize) {
		// Position is in shape coordinates and is mapped through the transform only when painting.
		this.x = x;
		this.y = y;
		textColor = Color.black;
		this.text = text;
		this.font = font;
		this.fontSize = fontSize;
	}
	
	// translate the shape
	public final void moveBy(double dx, double dy) {
		this.x += dx;
		this.y += dy;
	}
	
	// set the bounds of the shape
	public final void setRect(double x, double y, double width, double height) {
		// Width and height are ignored because the text extent comes from the string and font
		// size.
		this.x = x;
		this.y = y;
	}

	// paint the text
	public final void paint(Graphics g) {

		// check whether the transform mirrors the text
		Vec2 S = transform.deltaTransform(fontSize, fontSize);
		int cnt, projectedFontSize;
		
		// Both axes keep their direction, so the font can draw the text directly. Any flip on
		// either axis takes the slower pixel copy path below.
		if (S.x > 0 && S.y > 0) {
			// draw text
			// Draw using standard text if we're NOT rotating or mirroring.
			g.setFont(new Font(font.getName(), font.getStyle(),
				getProjectedFontSize()));

			// Parse the string into parts that ought to be displayed on
			// separate lines.
			StringTokenizer st = new StringTokenizer(text, "\r\n\f");
			cnt = 0;
			if (xorMode) {
				g.setXORMode(Color.white);
			}
			// Set the color of the text.
			//
			if (textColor != null) {
				g.setColor(textColor);
			} else {
				g.setColor(fillColor);
			}
			Vec2 xy;

			// Loop thru the parsed string.
			while (st.hasMoreTokens()) {

				// Print the visible portion.
				String sub = st.nextToken();
				// Each line sits 1.25 font sizes below the last, with the first baseline at 0.78
				// of the font size. At size 20 the baselines fall at 15.6, 40.6 and 65.6.
				xy = transform.transformPoint(x,
					y + fontSize * 0.78
					+ fontSize * cnt * 1.25);
				g.drawString(sub, (int)xy.x, (int)xy.y);
				++cnt;
			}

			// Reset draw mode to paint.
			//
			g.setPaintMode();

			return;
		} else {
			// draw mirrored text into an offscreen image, then copy its
			// pixels to the target as runs of one pixel wide rectangles
			int dirX = 1;
			int dirY = 1;
			if (S.x < 0) dirX = -1;
			if (S.y < 0) dirY = -1;
			// One flipped axis swaps rows and columns, so each image row is laid out as a target
			// column.
			boolean vertical = (dirX * dirY < 0);
			Vec2 xy = transform.transformPoint(x, y);
			Vec2 D = transform.deltaTransform(getTextWidth(), 0);
			// Width and height are the transformed lengths, so scaling changes the offscreen size
			// too.
			int width = (int)Math.sqrt(D.x * D.x + D.y * D.y);
			double h = getTextHeight();
			D = transform.deltaTransform(0, h);
			int height = (int)Math.sqrt(D.x * D.x + D.y * D.y);
			// nothing to draw
			if (width == 0 || height == 0) return;
			projectedFontSize = getProjectedFontSize();
			Frame fr = new Frame("");
			// Packing creates the native peer, and createImage needs one before it can return an
			// image.
			fr.pack();
			Image offscreen = fr.createImage(width, height);
			if (offscreen == null) return;
			Graphics g2 = offscreen.getGraphics();
			g2.setColor(Color.black);
			// The background is black so that any nonzero RGB value below marks a text pixel.
			g2.fillRect(0, 0, width, height);
			g2.setFont(new Font(font.getName(), font.getStyle(), projectedFontSize));
			g2.setColor(Color.white);
			StringTokenizer st = new StringTokenizer(text, "\r\n\f");
			cnt = 0;
			// write the text into the offscreen image
			while (st.hasMoreTokens()) {
				String sub = st.nextToken();
				g2.drawString(sub, 0, (int)(projectedFontSize * 0.78
					+ projectedFontSize * cnt * 1.25));
				++cnt;
			}
			// For large text this array holds width times height entries.
			int[] pixels = new int[width * height];
			PixelGrabber pg = new PixelGrabber(offscreen, 0, 0, width,
				height, pixels, 0, width);
			try {
				// If interrupted, the pixels grabbed so far are used and the rest stay zero and
				// are not drawn.
				pg.grabPixels();
			} catch (InterruptedException ex) {
			}
			if (xorMode) {
				g.setXORMode(Color.white);
			}
			// set the color of the text
			if (textColor != null) {
				g.setColor(textColor);
			} else {
				g.setColor(fillColor);
			}
			// copy the pixels
			int rowStart = 0;
			int currx = (int)xy.x;
			int curry = (int)xy.y;
			int x2, linecnt;
			for (int yy = 0; yy < height; ++yy) {
				// painting vertically?
				if (vertical) {
					for (int x3 = 0; x3 < width; ++x3) {
						linecnt = 1;
						if (currx >= 0 && curry >= 0) {
							// Only RGB is tested because the alpha byte is set even on black
							// background pixels.
							if ((pixels[x3 + rowStart] & 0xffffff) != 0) {
								for (x2 = x3 + 1; x2 < width; ++x2) {
									if ((pixels[x2 + rowStart] & 0xffffff) == 0) {
										break;
									}
									++linecnt;
								}
								// Skip the rest of the run just drawn, so the next scan starts at
								// the black pixel that ended it.
								x3 = x2 - 1;
								if (dirY < 0) {
									// Going upward, the cursor moves to the top of the run
									// first so the rectangle covers the same pixels.
									curry -= linecnt - 1;
									g.fillRect(currx, curry, 1, linecnt);
								} else {
									g.fillRect(currx, curry, 1, linecnt);
									curry += linecnt - 1;
								}
							}
						}
						curry += dirY;
					}
				// painting horizontally
				} else {
					for (int x3 = 0; x3 < width; ++x3) {
						linecnt = 1;
						if (currx >= 0 && curry >= 0) {
							if ((pixels[x3 + rowStart] & 0xffffff) != 0) {
								for (x2 = x3 + 1; x2 < width; ++x2) {
									if ((pixels[x2 + rowStart] & 0xffffff) == 0) {
										break;
									}
									++linecnt;
								}
								x3 = x2 - 1;
								if (dirX < 0) {
									currx -= linecnt - 1;
									g.fillRect(currx, curry, linecnt, 1);
								} else {
									g.fillRect(currx, curry, linecnt, 1);
									currx += linecnt - 1;
								}
							}
						}
						currx += dirX;
					}
				}
				rowStart += width;
				// move to next line
				if (vertical) {
					currx += dirX;
					// Step to the next column and return to the start of the row, undoing the
					// width steps just taken.
					curry -= dirY * width;
				} else {
					curry += dirY;
					currx -= dirX * width;
				}
			}
			// reset paint mode
			g.setPaintMode();
			// free resources
			g2.dispose();
			fr.dispose();
			return;
		}
	}

	/**
	 * Length of the transformed vertical font size, so a scale of 2 at size 12 gives 24.
	 */
	private int getProjectedFontSize() {
		// get projected font size
		Vec2 v = transform.deltaTransform(0, fontSize);
		return (int)Math.sqrt(v.x * v.x + v.y * v.y);
	}

	private final double getTextHeight() {
		// Each line adds 1.25 sizes, and the last line's gap is removed at the end. Three lines at
		// size 10 give 35. Empty text gives a negative height.
		double h = 0;
		StringTokenizer st = new StringTokenizer(text, "\r\n\f");
		while (st.hasMoreTokens()) {
			st.nextToken();
			h += 1.25 * fontSize;
		}
		h -= 0.25 * fontSize;
		return h;
	}

	/**
	 * Rough estimate: upper case letters count 1.2 font sizes and others 0.6. The widest line is
	 * used, so "Ab" at size 10 is 18.
	 */
	private final double getTextWidth() {
		double m = 0, w;
		String str;
		StringTokenizer st = new StringTokenizer(text, "\r\n\f");
		while (st.hasMoreTokens()) {
			str = st.nextToken();
			w = 0;
			for (int cnt2 = 0; cnt2 < str.length(); ++cnt2) {
				if (Character.isUpperCase(str.charAt(cnt2))) w += 1.2;
				else w += 0.6;
			}
			if (w > m) m = w;
		}
		return m * fontSize;
	}

	// return the bounding rectangle of the shape
	public final Rectangle getBounds() {
		Vec2 pos = transform.transformPoint(x, y);
		Vec2 size = transform.deltaTransform(getTextWidth(), getTextHeight());
		// A negative extent means the axis is flipped, so the corner moves to keep the rectangle's
		// size positive.
		if (size.x < 0) {
			pos.x += size.x;
			size.x = -size.x;
		}
		if (size.y < 0) {
			pos.y += size.y;
			size.y = -size.y;
		}
		return new Rectangle((int)pos.x, (int)pos.y, (int)size.x, (int)size.y);
	}

	// fill a shape descriptor records
	public final ShapeDescriptor getDescriptor() {
		ShapeDescriptor sd =
			new ShapeDescriptor("TEXT", "", text);
		sd.properties =
			"X=" + ShapeProps.formatDouble(x) +
			" Y=" + ShapeProps.formatDouble(y) + getColorDescription() +
			getFontDescription();
		return sd;
	}
}
