package ach.image;

/**
 * Helper class for packing and unpacking bit fields of raster data.
 */
public final class BitPacking
{
    /**
     * A table that simplifies the unpacking of bit field by returning all 8 bit values for a byte.
     */
    private static byte[][] bitTable = new byte[256][8];

    /**
     * Initializes bit table which accelerates the unpacking of bit fields.
     * <p/>
     * The table contains all 8 bit values for a byte; these are values 0 or 1.
     */
    public static void initBitTable()
    {
        // Must run before any unpackBits call, otherwise every row is still all zeros and
        // unpacking yields only zeros.
        for (int y = 0; y < 256; y++)
        {
            byte bit[] = bitTable[y];
            for (int b = 0; b < 8; b++)
            {
                // Bit 0 of the row is the most significant bit, so for y = 0xA0 the row is
                // 1,0,1,0,0,0,0,0.
                bit[b] = (byte) ((y >> (7 - b)) & 1);
            }
        }
    }

    /**
     * Unpacks bits into bytes.
     *
     * @param src       The packed bytes, each containing 8 bits.
     * @param srcOffset The offset of the first byte to be unpacked.
     * @param srcStart  The starting bit number.
     * @param dst       The target byte array, where the unpacked bits are stored, one per byte.
     * @param dstOffset The offset of the target byte to store the starting bit.
     * @param length    The number of bits to be processed.
     */
    public static void unpackBits(byte[] src, int srcOffset, int srcStart, byte[] dst, int dstOffset, int length)
    {
        srcOffset += srcStart / 8;
        // The bit offset inside the first byte counts towards the bytes covered
        final int end = srcOffset + (srcStart % 8 + length + 7) / 8 - 1;
        final int offset = dstOffset + length;

        // A partial leading byte is drained from its bit offset, and the length guard stops early
        // when all bits fit in that byte.
        if (0 < srcStart % 8)
        {
            int k = src[srcOffset] & 0xFF;
            byte[] bit = bitTable[k];
            for (int b = (srcStart % 8); b < 8; b++)
            {
                if (dstOffset < offset)
                {
                    dst[dstOffset++] = bit[b];
                }
            }
            srcOffset++;
        }

        // Full middle bytes write all 8 bits unchecked, since they lie strictly before the last
        // byte.
        while (srcOffset < end)
        {
            int k = src[srcOffset++] & 0xFF;
            byte bit[] = bitTable[k];
            for (int b = 0; b < 8; b++)
            {
                dst[dstOffset++] = bit[b];
            }
        }

        // The last byte is read at srcOffset, and only as many bits as remain up to length are
        // written.
        for (int b = 0; b < 8; b++)
        {
            if (dstOffset < offset)
            {
                int k = src[srcOffset] & 0xFF;
                byte[] bit = bitTable[k];
                dst[dstOffset++] = bit[b];
            }
        }
    }

    /**
     * Unpacks bytes containing 4-bit values into bytes.
     *
     * @param src       The packed bytes, each containing two 4-bit values.
     * @param srcOffset The offset of the first byte to be unpacked.
     * @param srcStart  The starting nibble number.
     * @param dst       The target byte array, where the unpacked bytes are stored.
     * @param dstOffset The offset of the target byte to store the starting nibble.
     * @param length    The number of nibbles to be processed.
     */
    public static void unpackNibbles(byte[] src, int srcOffset, int srcStart, byte[] dst, int dstOffset, int length)
    {
        srcOffset += srcStart / 2;
        // The nibble offset inside the first byte counts towards the bytes covered
        final int end = srcOffset + (srcStart % 2 + length + 1) / 2 - 1;
        final int offset = dstOffset + length;

        if (0 < srcStart % 2)
        {
            // An odd start takes only the low nibble of the first byte.
            dst[dstOffset++] = (byte) ((src[srcOffset++]) & 0x0F);
        }

        while (srcOffset < end)
        {
            int k = src[srcOffset++] & 0xFF;
            dst[dstOffset++] = (byte) (k >> 4);
            dst[dstOffset++] = (byte) (k & 0x0F);
        }

        // The final byte is read only while nibbles remain, so none after an odd start of length 1.
        if (dstOffset < offset)
        {
            int k = src[srcOffset] & 0xFF;
            dst[dstOffset++] = (byte) (k >> 4);
            if (dstOffset < offset)
            {
                dst[dstOffset] = (byte) (k & 0x0F);
            }
        }
    }

    /**
     * Packs 4-bit values into bytes.
     *
     * @param src       The nibbles to be packed, each containing a single 4-bit value.
     * @param srcOffset The offset of the first byte to be packed.
     * @param dst       The target byte array, where the packed bytes are stored.
     * @param dstOffset The offset of the target byte to store the starting nibble.
     * @param length    The number of nibbles to be processed.
     */
    public static void packNibbles(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length)
    {
        final int remainder = length % 2;
        // end is compared with srcOffset, so the loop covers length - remainder source entries.
        final int end = srcOffset + length - remainder;

        while (srcOffset < end)
        {
            // Java evaluates operands left to right, so the first source entry becomes the high
            // nibble.
            dst[dstOffset++] = (byte) ((src[srcOffset++] << 4) + src[srcOffset++]);
        }
        if (0 < remainder)
        {
            dst[dstOffset] = (byte) (src[srcOffset] << 4);
        }
    }

    public static void packRgb(byte[] src, int srcOffset, int[] dst, int dstOffset, int length)
    {
        // Three source bytes form one int, with the first byte in the low 8 bits.
        final int end = srcOffset + length * 3;

        while (srcOffset < end)
        {
            dst[dstOffset++] = (src[srcOffset++] & 0xFF)
                + ((src[srcOffset++] << 8) & 0xFF00)
                + ((src[srcOffset++] << 16) & 0xFF0000);
        }
    }

    public static void packBgr(byte[] src, int srcOffset, int[] dst, int dstOffset, int length)
    {
        final int end = srcOffset + length * 3;

        while (srcOffset < end)
        {
            // Here the first byte goes to bits 16 to 23, the reverse order of packRgb.
            dst[dstOffset++] = ((src[srcOffset++] << 16) & 0xFF0000)
                + ((src[srcOffset++] << 8) & 0xFF00)
                + ((src[srcOffset++] & 0xFF));
        }
    }
}
