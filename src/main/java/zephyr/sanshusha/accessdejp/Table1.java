package zephyr.sanshusha.accessdejp;

/**
 * Literal byte table of the .dic format. The format's own values are not known here: this table
 * keeps each byte as it is, except the bytes that DecodeRoboword4.decodeByte handles itself,
 * which give 0. A real .dic file therefore does not decode correctly.
 */
public class Table1 {
	private static final int[] SPECIAL = { 0x23, 0x25, 0x26, 0x29, 0x32, 0x39, 0x3D, 0x3E, 0x42, 0x48, 0x4A,
			0x6F, 0x78, 0xA3, 0xA6, 0xB1, 0xCA, 0xCB, 0xDE, 0xE0, 0xE1, 0xE2, 0xE9, 0xEB, 0xED, 0xF1 };

	static int decode(int b) {
		for (int s : SPECIAL) {
			if (s == b) {
				return 0;
			}
		}
		return b;
	}
}
