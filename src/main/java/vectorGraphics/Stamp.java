package vectorGraphics;

import java.io.Serializable;

/**
 * Stamps are used to name a image or section of text in the image list.
 */
public class Stamp implements Serializable {
	/**
	 * Values for stampType; stampValue is read according to this type.
	 */
	public static final int TEXT = 0;
	public static final int IMAGE = 1;

	//the name to appear on the button
	public String stampName;
	//text or image
	public int stampType;
	//the binding- dependent upon the stamp type
	public String stampValue;

	public Stamp(String name, int t, String value) {
		super();
		stampName = name;
		stampType = t;
		stampValue = value;
	}

}
