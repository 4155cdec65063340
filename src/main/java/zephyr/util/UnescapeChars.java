package zephyr.util;

/**
 * Turns character references (&#xHEX; and &#DEC;) back into characters; tags are left as they
 * are. The decoding itself is UTF8toSJIS.hex2uni.
 */
public class UnescapeChars {

	public static String unescape(String line) {
		return UTF8toSJIS.hex2uni(line);
	}

	public static String unescapeCode(String line) {
		return UTF8toSJIS.hex2uni(line);
	}
}
