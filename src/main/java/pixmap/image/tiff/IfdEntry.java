package pixmap.image.tiff;

/**
 * This class represents a TIFF IFD ("Image File Directory") entry.<p>
 *
 */
final class IfdEntry
{
	/**
	 * IFD tag type.
	 */
	public short tag;

	/**
	 * IFD value type.
	 */
	public short type;

	/**
	 * Value item count.
	 */
	public int count;

	/**
	 * Inline value or offset to data.
	 */
	public int offset;
}
