/*
 * Byte-level helpers for the binary dictionary files. findData locates a delimiter pattern,
 * getData and getDataList read length-prefixed Windows-31J strings that follow it, and normalize
 * turns inline markup in entry text into HTML. The delimiter constants are the patterns those
 * readers search for.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Util {
	// 区切りコード
	public final static byte DELIM_ENTRY[] = { 0x01, 0x07, 0x05 };
	public final static byte DELIM_K_ENTRY[] = { 0x01, 0x07, 0x04 };

	public final static byte DELIM_VALUE[] = { 0x00, 0x00 };

	public final static byte DELIM_02[] = { 0x02, 0x06 };
	public final static byte DELIM_03[] = { 0x03, 0x06 };

	public final static byte DELIM_04[] = { 0x04, 0x06 };

	public final static byte DELIM_05[] = { 0x05, 0x06 };

	public final static byte DELIM_06[] = { 0x06, 0x06 };

	public final static byte DELIM_07[] = { 0x07, 0x06 };

	public static final byte[] DELIM_ENG_TRANS = new byte[] { 0x00, 0x00, 0x06, 0x06 };

	public static final byte[] DELIM_EN_WORDS = new byte[] { 0x06, (byte) 0xFF };

	public static final byte[] DELIM_JP_WORDS = new byte[] { 0x07, (byte) 0xFF };

	public static final byte[] DELIM_REL_WORDS = new byte[] { 0x08, 0x06 };

	public static int findData(byte[] buffer, int start, int length, byte[] data) {
		int last = length - data.length;
		// Returns the first matching index at or after start, or -1 when there is none.
		for (int index = start; index < last; index++) {
			boolean bMatch = true;
			for (int i = 0; i < data.length; i++) {
				if (data[i] != buffer[index + i]) {
					bMatch = false;
					break;
				}
			}
			if (bMatch) {
				// マッチ
				return index;
			}
		}
		return -1;
	}

	public static String getString(byte[] buffer, int start, int end) {
		byte[] data = Arrays.copyOfRange(buffer, start, end); // 範囲に注意
		try {
			return new String(data, "Windows-31J");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			System.exit(1);
			return null;
		}
	}

	// start ～ nextIndex (最後尾のバイトの位置）
	public static EntryData getData(byte[] buffer, byte[] delim, int start) {
		int index = findData(buffer, start, buffer.length, delim);
		if (index < 0)
			return null;

		// The byte is signed, so lengths of 0x80 and above come out negative and yield null, the
		// same as a zero length.
		int len = buffer[index + delim.length]; // 1byte
		if (len <= 0) {
			return null;
		}
		start = index + delim.length + 1;
		int end = start + len; // 最後尾は非包含
		if (end > buffer.length)
			return null;
		// nextIndex is the exclusive end. A 2-byte delimiter at 10 with length byte 5 gives text
		// bytes 13 to 17 and nextIndex 18.
		return new EntryData(getString(buffer, start, end), end);
	}

	public static String[] getDataList(byte[] buffer, byte[] delim, int start) {
		int index = findData(buffer, start, buffer.length, delim);
		if (index < 0)
			return null;
		index += delim.length;
		// delim の次に、以下のデータが続く。
		// (1) n(4byte): 項目数
		// (2) n 個の要素（長さ（1byte）＋文字列
		int n = buffer[index]; // 1byte
		if (n <= 0) {
			return null;
		}
		String[] result = new String[n];
		// Only the first byte of the four-byte count is read, but the elements begin after all
		// four bytes.
		start = index + 4;
		for (int i = 0; i < n; i++) {
			int len = buffer[start++]; // 1byte
			int end = start + len;
			result[i] = getString(buffer, start, end);
			// Each element is followed by one byte that is skipped before the next length byte.
			start = end + 1;
		}
		return result;
	}

	// 本文用
	public static String normalize(String txt) {
		// Reluctant matching pairs each marker with the next one, so ▲2▲O▲3▲ becomes
		// <sup>2</sup>O<sup>3</sup>.
		txt = txt.replaceAll("▲(.+?)▲", "<sup>$1</sup>");
		txt = txt.replaceAll("▼(.+?)▼", "<sub>$1</sub>");
		txt = txt.replaceAll("<S>(.+?)</S>", "$1");
		// Turns <FT> and </FT> into <B> and </B>.
		txt = txt.replace("FT>", "B>");
		txt = txt.replaceAll("</?[RK]>", ""); // <R>,<K> は意味不明
		return txt;
	}
}
