/*
 * Stand-in for JAI's ByteArraySeekableStream: a stream over an image held in a byte array, as
 * JAI.create("stream", ...) takes it.
 */
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Unlike JAI's SeekableStream, this has no seek.
 */
public class ByteArraySeekableStream extends ByteArrayInputStream {

	public ByteArraySeekableStream(byte[] src) throws IOException {
		super(src);
	}
}
