/*
 * Static helpers that convert between signed Java bytes and unsigned 0–255 ints, assemble
 * little-endian ints, and test whether a byte pair falls in Shift_JIS lead and trail ranges.
 */
package zephyr.sanshusha.accessdejp;

public class Util {
	static int sbyte2int(byte b) {
		return b >= 0 ? b : 256 + b;
	}

	static byte int2sbyte(int i) {
		return (byte) (i >= 128 ? i - 256 : i);
	}

	static int bytes2int(byte[] bytes) {
		int n = 0;
		if (bytes.length == 4) {
			for (int i = 0; i < 4; i++) {
				// Little-endian: byte i is shifted left by 8*i, so {0x01,0x02,0,0} gives 0x0201 =
				// 513.
				n += sbyte2int(bytes[i]) << 8 * i;
			}
			return n;
		} else {
			return -1;
		}
	}

	static boolean isShiftJIS(byte __b1, byte __b2) {
		int b1 = sbyte2int(__b1);
		int b2 = sbyte2int(__b2);
		return isShiftJIS(b1, b2);
	}

	static boolean isShiftJIS(int b1, int b2) {
		if ((0x81 <= b1 && b1 <= 0x9F || 0xE0 <= b1 && b1 <= 0xFC) && (0x40 <= b2 && b2 <= 0x7E || 0x80 <= b2 && b2 <= 0xFC)) {
			return true;
		}
		return false;
	}
}
