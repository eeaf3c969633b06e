/*
 * Checks integer codes against a fixed checksum of their decimal digits and a lower bound, and
 * reversibly XOR-chains strings with a four-character key; decode undoes encode.
 */
package ach;

/**
 * Checksum validation of codes and a simple XOR encoding of strings.
 */
public final class CodeChecker {
	private static int checksum = 44962;
	public static int minimumValue = 45992113;

	private static char[] key = new char[] { 'K', 'E', 'Y', '0' };

	/**
	 * Strings under 8 characters return 0. Otherwise the high byte mixes in each character's low
	 * byte plus the running sum of the earlier characters, and the low byte is the total sum.
	 */
	private static int checksum(String code) {
		// 16 bit checksum built from two 8 bit parts
		char crc;
		crc = 'i';

		int sum;
		sum = 0;

		if (code.length() < 8)
			return 0;
		for (int i = 0; i < code.length(); i++) {
			crc ^= (int) (code.charAt(i) & 0xFF);
			crc += sum;
			sum += code.charAt(i) & 0xFF;
		}
		return ((crc & 0xFF) << 8) + (sum & 0xFF);
	}

	/**
	 * The code's decimal text is checked, so a negative code includes its '-' sign in the
	 * checksum.
	 */
	public static boolean isValid(int code) {
		if (checksum(new Integer(code).toString()) != checksum)
			return false;
		if (code < minimumValue)
			return false;
		return true;
	}

	public static String encode(String unenc) {
		StringBuffer enc = new StringBuffer(unenc);

		for (int i = 0; i < unenc.length(); i++) {
			if (i == 0)
				enc.setCharAt(i, (char) (unenc.charAt(i) ^ key[0]));
			else
				enc.setCharAt(i, (char) (unenc.charAt(i)
						^ key[(i - 1) % key.length] ^ enc.charAt(i - 1)));
		}

		return enc.toString();
	}

	public static String decode(String enc) {
		StringBuffer unenc = new StringBuffer(enc);

		// Each position is restored using its still-encoded predecessor read from enc, so walking
		// backwards does not change the result.
		for (int i = enc.length() - 1; i >= 0; i--) {
			if (i > 0)
				unenc.setCharAt(i, (char) (enc.charAt(i) ^ enc.charAt(i - 1) ^ key[(i - 1)
						% key.length]));
			else
				unenc.setCharAt(i, (char) (enc.charAt(i) ^ key[0]));
		}

		return unenc.toString();
	}
}
