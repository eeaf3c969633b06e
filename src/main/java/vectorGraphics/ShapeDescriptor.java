package vectorGraphics;

/**
 * Describes a shape by its kind, properties and details.
 *
 */
public final  class ShapeDescriptor {
	//the kind of shape, e.g. ELLIPSE
	public String kind;
	//the properties of the shape, e.g. X=0.1 Y=0.2
	public String properties;
	//the body of the shape: its text, points or image path
	public String details;

	/**
	 * All fields stay null until they are assigned.
	 */
	public ShapeDescriptor() {
		super();
	}

	public ShapeDescriptor(String kind, String properties, String details) {
		super();
		this.kind = kind;
		this.properties = properties;
		this.details = details;
	}

}
