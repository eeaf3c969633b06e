/*
 * Converts between a tag-based text markup of graphic annotations and arrays of ShapeList, one
 * list per PAGE. createShapeLists resets the parse state and calls parseShapes, which scans tags,
 * sends each label to a helper that builds a shape and its colors from key=value attributes, and
 * recurses into PAGE and unrecognised tags. The helpers share state through instance fields: the
 * list now being filled, the latest page bounds, and the last parsed attribute table. parseBounds
 * sets that table and its callers then read it. getXMLRepresentation is the static reverse,
 * writing each list as a PAGE of shape descriptors inside an ANNOTATIONS root.
 */
package vectorGraphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A Annotations object encapsulates the parsing and generation of files
 * containing graphic annotations.
 *
 */

public class Annotations {
	/**
	 * Root tag that getXMLRepresentation writes around the pages. On reading it matches no known
	 * label, so parseShapes simply descends into its content.
	 */
	public static final String sAnnotations = "ANNOTATIONS";

	/**
	 * Bounds applied to each parsed page list. They stay (0,0,1,1) until a BOUNDS tag replaces
	 * them, and a later page without its own BOUNDS keeps the previous value.
	 */
	private Rectangle pageBounds = new Rectangle(0, 0, 1, 1);

	/**
	 * List that parsed shapes are appended to. Each PAGE after the first swaps in a fresh list.
	 */
	private ShapeList shapes;

	/** Most recent parsed properties */
	private Properties properties;

	public Annotations() {
		shapes = new ShapeList();
	}

	/**
	 * Splits on spaces, tabs, line breaks and '=' and takes the tokens alternately as key and
	 * value, so "x=5 color = red" gives X→5 and COLOR→red. Keys are upper-cased but values keep
	 * their case, a value cannot contain a space, and a trailing key with no value is dropped.
	 * Null input gives an empty table.
	 */
	private static Properties parseProperties(String properties) {
		Properties propTable = new Properties();
		if (properties != null) {
			StringTokenizer propertiesTokenizer = new StringTokenizer(properties, " =\t\r\n\f");
			boolean expectProperty = true;
			String property = null;
			while (propertiesTokenizer.hasMoreTokens()) {
				String token = propertiesTokenizer.nextToken();
				if (expectProperty) {
					property = token;
					expectProperty = false;
				} else {
					propTable.put(property.toUpperCase(), token);
					expectProperty = true;
				}
			}
		}
		return propTable;
	}

	private static String getMode(Properties properties) {
		// A missing MODE gives "", which never equals XOR, so shapes default to normal drawing.
		return properties.getProperty("MODE", "");
	}

	/**
	 * A missing property reads as 0, while a present but non-numeric value makes Double.valueOf
	 * throw NumberFormatException.
	 */
	private static double getDouble(Properties properties, String prop) {
		// Note: must return a double!
		return Double.valueOf(properties.getProperty(prop, "0")).doubleValue();
	}

	private Vec2 getPoint(Properties properties) {
		return new Vec2(getDouble(properties, "X"), getDouble(properties, "Y"));
	}

	/**
	 * Matches the value case-insensitively against the dialog's parallel name and value arrays. A
	 * missing or unknown name returns defaultColor, which a caller may pass as null to detect
	 * absence.
	 */
	private static Color getColor(Properties properties, String prop, Color defaultColor) {
		String color = properties.getProperty(prop, "");
		for (int c = 0; c < ShapePropsDialog.colorValues.length; c++) {
			if (color.equalsIgnoreCase(ShapePropsDialog.colorNames[c])) {
				return ShapePropsDialog.colorValues[c];
			}
		}
		return defaultColor;
	}

	/**
	 * Also stores the parsed table in this.properties, which callers read afterwards for colors,
	 * font and mode, so this call must come before those reads.
	 */
	private Box parseBounds(String properties) {
		//Parse X, Y, Width, and Height properties
		this.properties = parseProperties(properties);
		Vec2 point = getPoint(this.properties);
		double width = getDouble(this.properties, "WIDTH");
		double height = getDouble(this.properties, "HEIGHT");
		return new Box(point.x, point.y, width, height);
	}

	private static PathBuffer parsePoints(String shapePoints) {
		// Numbers separated by spaces, semicolons or line breaks are taken pairwise as x then y:
		// "10 20;30 40" gives (10,20) and (30,40). An odd last number is read but never added.
		StringTokenizer pointTokenizer = new StringTokenizer(shapePoints, " ;\r\n\f");
		boolean xCoord = true;
		double x = 0;
		double y = 0;
		PathBuffer points = new PathBuffer();
		while (pointTokenizer.hasMoreTokens()) {
			double n = Double.valueOf(pointTokenizer.nextToken()).doubleValue();
			if (xCoord) {
				x = n;
			} else {
				y = n;
				points.add(x, y);
			}
			xCoord = !xCoord;
		}
		return points;
	}

	private void applyColors(Properties properties, int fillStroke, ShapeProps shape, Color defaultBorderColor, Color defaultFillColor) {
		// With fillStroke 0 only the outline is set, from COLOR, and with 1 only the fill, from
		// COLOR. With 2 both are set, from OUTLINECOLOR and FILLCOLOR. Any other value leaves the
		// constructor's colors in place.
		switch (fillStroke) {
			case 0: // unfilled
				shape.setOutlineColor(getColor(properties, "COLOR", defaultBorderColor));
				break;
			case 1: // filled
				shape.setFillColor(getColor(properties, "COLOR", defaultFillColor));
				break;
			case 2: // filled and stroked
				shape.setOutlineColor(getColor(properties, "OUTLINECOLOR", defaultBorderColor));
				shape.setFillColor(getColor(properties, "FILLCOLOR", defaultFillColor));
				break;
			default:
				break;
		}
	}

	private void addRectangle(String properties, int fillStroke) {
		ShapeProps shape = new RectangleShape(parseBounds(properties));
		applyColors(this.properties, fillStroke, shape, Color.blue, Color.cyan);
		boolean xor = getMode(this.properties).equalsIgnoreCase("XOR");
		shape.setXORMode(xor);
		shapes.addElement(shape);
	}

	private void addPolygon(String properties, String pointList, int fillStroke) {
		ShapeProps shape = new PolygonShape(parsePoints(pointList));
		// Polygons have no parseBounds call, so the attribute table is parsed here before the
		// colors are read from it.
		this.properties = parseProperties(properties);
		applyColors(this.properties, fillStroke, shape, Color.red, Color.orange);
		boolean xor = getMode(this.properties).equalsIgnoreCase("XOR");
		shape.setXORMode(xor);
		shapes.addElement(shape);
	}

	private void addOval(String properties, int fillStroke) {
		ShapeProps shape = new OvalShape(parseBounds(properties));
		applyColors(this.properties, fillStroke, shape, Color.green, new Color(96, 255, 0));
		boolean xor = getMode(this.properties).equalsIgnoreCase("XOR");
		shape.setXORMode(xor);
		shapes.addElement(shape);
	}

	private static Font parseFont(Properties properties) {
		/*
		    Font is a font name, followed optionally by a style specifier:
		      FONT = (name) [.Italic] [.Bold] [.BoldItalic]
		  */
		String fontSpec = properties.getProperty("FONT", "SansSerif");
		int style = Font.PLAIN;
		int styleIdx;
		// The text after the last '.' is always cut from the name. "Serif.Bold" gives bold Serif,
		// while "Serif.Heavy" gives plain Serif. The point size is fixed at 16.
		if ((styleIdx = fontSpec.lastIndexOf('.')) >= 0) {
			String styleSpec = fontSpec.substring(styleIdx + 1);
			fontSpec = fontSpec.substring(0, styleIdx);
			if (styleSpec.equalsIgnoreCase("italic")) {
				style = Font.ITALIC;
			} else if (styleSpec.equalsIgnoreCase("bold")) {
				style = Font.BOLD;
			} else if (styleSpec.equalsIgnoreCase("bolditalic")) {
				style = Font.BOLD | Font.ITALIC;
			}
		}
		return new Font(fontSpec, style, 16);
	}

	private void parseShapes(String annotations, Vector shapeVector) {
		// Delimiters come back as tokens, so <RECT X=1> arrives as "<", "RECT X=1", ">".
		StringTokenizer st = new StringTokenizer(annotations, "<>", true);
		while (st.hasMoreTokens()) {
			String label = st.nextToken();
			// Skips the delimiter tokens themselves, whose indexOf sum exceeds -2 only when '<' or
			// '>' is present, and whitespace-only text between tags.
			if (((label.indexOf('<') + label.indexOf('>')) > -2) || (label.trim().length() <= 0)) {
				continue;
			}
			String details;
			int detailsIndex;
			// The label ends at the first space. Everything after it becomes the attribute string,
			// or null when the tag has none.
			if ((detailsIndex = label.indexOf(' ')) >= 0) {
				details = label.substring(detailsIndex + 1);
				label = label.substring(0, detailsIndex);
			} else {
				details = null;
			}
			StringBuffer shapeData = new StringBuffer();
			// Assumes the label token is followed directly by '>'.
			st.nextToken(); // skip ">"
			while (st.hasMoreTokens()) {
				String dataToken = st.nextToken();
				// Data runs up to the first matching close tag, or to the end of the input if none
				// is found. The '<' just before the close tag was already appended, so it is
				// trimmed: <TEXT X=1>Hi</TEXT> gives "Hi".
				if (dataToken.equalsIgnoreCase('/' + label)) {
					shapeData.setLength(shapeData.length() - 1);
					break;
				}
				shapeData.append(dataToken);
			}
			String shapeDataString = shapeData.toString();
			// The first PAGE reuses the list that createShapeLists starts with, and each later PAGE
			// starts a fresh one. Nested shapes go into the current list, which then takes the most
			// recent BOUNDS.
			if (label.equalsIgnoreCase("PAGE")) {
				if (shapeVector.isEmpty()) {
					shapeVector.addElement(shapes);
				} else {
					shapes = new ShapeList();
					shapeVector.addElement(shapes);
				}
				parseShapes(shapeDataString, shapeVector);
				shapes.applyBounds(pageBounds);
			} else if (label.equalsIgnoreCase("BOUNDS")) {
				Box boundBox = parseBounds(details);
				// The Box fields are truncated to int, so a BOUNDS of X=0 Y=0 WIDTH=640 HEIGHT=480
				// gives (0,0,640,480).
				pageBounds = new Rectangle((int) boundBox.x, (int) boundBox.y, (int) boundBox.width, (int) boundBox.height);
			} else if (label.equalsIgnoreCase("RECT")) {
				addRectangle(details, 0);
			} else if (label.equalsIgnoreCase("FILLRECT")) {
				addRectangle(details, 1);
			} else if (label.equalsIgnoreCase("RECTANGLE")) {
				addRectangle(details, 2);
			} else if (label.equalsIgnoreCase("POLYLINE")) {
				addPolygon(details, shapeDataString, 0);
			} else if (label.equalsIgnoreCase("FILLPOLYGON")) {
				addPolygon(details, shapeDataString, 1);
			} else if (label.equalsIgnoreCase("POLYGON")) {
				addPolygon(details, shapeDataString, 2);
			} else if (label.equalsIgnoreCase("OVAL")) {
				addOval(details, 0);
			} else if (label.equalsIgnoreCase("FILLOVAL")) {
				addOval(details, 1);
			} else if (label.equalsIgnoreCase("ELLIPSE")) {
				addOval(details, 2);
			} else if (label.equalsIgnoreCase("TEXT")) {
				properties = parseProperties(details);
				Vec2 position = getPoint(properties);
				ShapeProps shape = new TextShape2(position.x, position.y, shapeDataString, parseFont(properties), getDouble(properties, "SIZE"));
				// COLOR takes precedence over TEXTCOLOR, and the null default shows whether COLOR
				// was given.
				Color textColor = getColor(properties, "COLOR", null);
				if (textColor == null) {
					textColor = getColor(properties, "TEXTCOLOR", Color.black);
				}
				shape.setTextColor(textColor);
				boolean xor = getMode(properties).equalsIgnoreCase("XOR");
				shape.setXORMode(xor);
				shapes.addElement(shape);
			} else if (label.equalsIgnoreCase("MEMO")) {
				TextShape shape = new TextShape(parseBounds(details));
				shape.setFillColor(getColor(properties, "COLOR", Color.yellow));
				// FILLCOLOR, if given, overrides COLOR, whose default is yellow. A missing SIZE
				// makes the font size 0.
				shape.setFillColor(getColor(properties, "FILLCOLOR", shape.getFillColor()));
				shape.setOutlineColor(getColor(properties, "OUTLINECOLOR", Color.black));
				shape.setTextColor(getColor(properties, "TEXTCOLOR", Color.black));
				shape.setFont(parseFont(properties));
				shape.setFontSize(getDouble(properties, "SIZE"));
				shape.text = shapeDataString;
				boolean xor = getMode(properties).equalsIgnoreCase("XOR");
				shape.setXORMode(xor);
				shapes.addElement(shape);
			} else if (label.equalsIgnoreCase("IMAGE")) {
				ImageShape shape = new ImageShape(parseBounds(details));
				// The tag's content is taken as the image path.
				shape.loadPath(shapeDataString);
				boolean xor = getMode(properties).equalsIgnoreCase("XOR");
				shape.setXORMode(xor);
				shapes.addElement(shape);
			} else {
				// Unknown labels are descended into, and their content is parsed into the same
				// current list and page vector.
				parseShapes(shapeDataString, shapeVector);
			}
		}
		// When no PAGE was seen, the shapes collected so far become the single list. The top-level
		// call therefore always leaves at least one list, even for empty input.
		if (shapeVector.isEmpty()) {
			shapes.applyBounds(pageBounds);
			shapeVector.addElement(shapes);
		}
	}

	/** Parses a graphic annotation string and returns an array of ShapeLists
	 *  consisting of the Shapes parsed.
	 */
	public ShapeList[] createShapeLists(String annotations) {
		Vector shapeVector = new Vector();
		// each parse starts afresh, so it neither adds to nor takes bounds from an earlier result
		shapes = new ShapeList();
		pageBounds = new Rectangle(0, 0, 1, 1);
		parseShapes(annotations, shapeVector);
		// Pages appear in the array in the order they occurred.
		ShapeList[] shapeArray = new ShapeList[shapeVector.size()];
		shapeVector.copyInto(shapeArray);
		return shapeArray;
	}

	private static String openTag(String tagname, String tagprops) {
		StringBuffer buf = new StringBuffer();
		buf.append('<' + tagname);
		if (tagprops != null) {
			// A space is added only when props is non-empty and lacks a leading one.
			// openTag("RECT", "X=1") and openTag("RECT", " X=1") both give <RECT X=1>, and null
			// props gives <RECT>.
			if ((tagprops.length() > 0) && !tagprops.startsWith(" ")) {
				buf.append(" ");
			}
			buf.append(tagprops);
		}
		buf.append('>');
		return buf.toString();
	}

	private static String closeTag(String tagname) {
		return "</" + tagname + '>';
	}

	/** Returns a String containing the corresponding 'markup' representation
	 *  of the argument.
	 */
	public static String getXMLRepresentation(ShapeList[] shapeLists, String props) {
		// Null input gives null, not an empty ANNOTATIONS element.
		if (shapeLists == null) {
			return null;
		}
		StringBuffer annotations = new StringBuffer(openTag(sAnnotations, props));
		annotations.append("\r\n");
		for (int s = 0; s < shapeLists.length; s++) {
			ShapeList shapes = shapeLists[s];
			annotations.append("  ");
			annotations.append(openTag("PAGE", null));
			annotations.append("\r\n");
			Enumeration e = shapes.elements();
			while (e.hasMoreElements()) {
				annotations.append("    ");
				// Each element is cast to VectorShape and written on one line: its descriptor's
				// kind as the tag name, its properties as attributes and its details, if any, as
				// the content.
				ShapeDescriptor desc = ((VectorShape) e.nextElement()).getDescriptor();
				StringBuffer ann = new StringBuffer(openTag(desc.kind, desc.properties));
				if (desc.details != null) {
					ann.append(desc.details);
				}
				ann.append(closeTag(desc.kind));
				annotations.append(ann.toString());
				annotations.append("\r\n");
			}
			annotations.append("  ");
			annotations.append(closeTag("PAGE"));
			annotations.append("\r\n");
		}
		annotations.append(closeTag(sAnnotations));
		return annotations.toString();
	}
}
