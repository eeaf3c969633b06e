package vectorGraphics;

/**
 * Describes a shape by its kind, label and details.
 *
 */
public final  class ShapeDescriptor {
	//the kind of shape, e.g. ELLIPSE
	public String kind;
	//the label of the shape
	public String label;
	//the remaining properties of the shape
	public String details;

	/**
	 * All fields stay null until they are assigned.
	 */
	public ShapeDescriptor() {
		super();
	}

	public ShapeDescriptor(String kind, String label, String details) {
		super();
		this.kind = kind;
		this.label = label;
		this.details = details;
	}

}
