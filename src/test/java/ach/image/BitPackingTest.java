package ach.image;

import static org.junit.Assert.*;

import org.junit.Test;

/** Packing and unpacking of raster rows, as the TIFF decoder and EMemImageSource use it. */
public class BitPackingTest {

	@Test
	public void packingAndUnpackingKeepToTheirStartAndLength() {
		// The -1 slots must stay untouched. One nibble taken from nibble 1 of 0x12 is its low
		// half, 2.
		byte[] nibbles = {-1, -1};
		BitPacking.unpackNibbles(new byte[] {0x12, 0x34}, 0, 1, nibbles, 0, 1);
		assertArrayEquals(new byte[] {2, -1}, nibbles);

		byte[] packed = new byte[2];
		// Start 2 skips the two 9s. An odd count of 3 leaves the last low nibble 0, which gives
		// 0x30.
		BitPacking.packNibbles(new byte[] {9, 9, 1, 2, 3}, 2, packed, 0, 3);
		assertArrayEquals(new byte[] {0x12, 0x30}, packed);

		byte[] rgb = {9, 9, 9, 1, 2, 3, 4, 5, 6};
		int[] pixels = new int[2];
		BitPacking.packRgb(rgb, 3, pixels, 0, 2);
		assertArrayEquals(new int[] {0x030201, 0x060504}, pixels);
		BitPacking.packBgr(rgb, 3, pixels, 0, 2);
		assertArrayEquals(new int[] {0x010203, 0x040506}, pixels);
	}
}
