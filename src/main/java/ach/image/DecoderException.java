package ach.image;

/**
 * Thrown by a decoder when the compressed image data are corrupt.
 */
public class DecoderException extends Exception {

	public DecoderException() {
		super();
	}

	public DecoderException(String detail) {
		super(detail);
	}
}
