/*
 * Skips a fixed byte offset in the input file, reads one 2048-byte page and prints one
 * tab-separated line per entry. dumpBody finds each "\"m:kdj" marker with bfind, takes the
 * headword from the bytes after the nearest earlier 0x31 byte, the key from the 17 bytes starting
 * at the marker, and the body via getBody 0xB4 bytes past the marker. nEntry and lastBuffer
 * persist between dumpBody calls, so numbering continues and a headword starting in the previous
 * page can be joined.
 */
package zephyr.ms.bookshelf2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import zephyr.util.ZephyrUtil;

public class DumpBody {
	private static final int			START_OFFSET = 65434644;
	private static final String			M_KDJ = "\"m:kdj";
	private static final byte[]			M_KDJ_BYTE = M_KDJ.getBytes();
	
	private int nEntry = 0;
	/**
	 * Returns the first index at or after offset where all of tgt matches, or -1; the outer bound
	 * keeps src[start + i] in range.
	 */
	private int bfind(byte[] src, int offset, byte[] tgt) {
		for (int start = offset; start <= src.length - tgt.length; start++) {
			int i;
			for (i = 0; i < tgt.length; i++) {
				if (src[start + i] != tgt[i]) {
					break;
				}
			}
			if (i == tgt.length) {
				return start;
			}
		}
		return -1;
	}
	
	private int byte2uint(byte b) {
		if (b >= 0) {
			return b;
		}
		// (byte)0x81 is -127, and masking gives back 0x81 for the range checks in data2char.
		return b & 0xff;
	}
	// returns the character only if the two bytes form a Shift_JIS lead/trail pair
	private String data2char(byte[] data) {
		int d0 = byte2uint(data[0]);
		int d1 = byte2uint(data[1]);
		if (((0x81 <= d0 && d0 <= 0x9f) || (0xe0 <= d0 && d0 <= 0xef)) && ((0x40 <= d1 && d1 <= 0x7e) || (0x80 <= d1 && d1 <= 0xfc))) {
			return new String(data, ZephyrUtil.SHIFT_JIS);
		}
		return null;
	}
	/**
	 * Decodes two-byte characters until a 0x00 0x00 pair or the buffer end. On an invalid pair it
	 * retries the lead byte with the byte after next, so 88 0A 9F yields the pair 88 9F and
	 * advances 3; if that fails too, it skips one byte.
	 */
	private String getBody(byte[] buffer, int start) {
		StringBuilder sb = new StringBuilder();
		int idx = start;
		byte[] data = new byte[2];
		while (idx < buffer.length - 1) {
			data[0] = buffer[idx];
			data[1] = buffer[idx + 1];
			if (data[0] == 0 && data[1] == 0) {
				break;
			}
			String s = data2char(data);
			if (s != null) {
				sb.append(s);
				idx += 2;
			}
			else {
				if (idx < buffer.length - 2) {
					data[1] = buffer[idx + 2];
					s = data2char(data);
					if (s != null) {
						sb.append(s);
						idx += 3;
					}
					else {
						idx++;
					}
				}
				else {
					// too close to the end to try the byte after next
					idx++;
				}
			}
		}
		
		return sb.toString();
	}
	
	private byte[] lastBuffer = null;
	private void dumpBody(byte[] buffer)
			throws UnsupportedEncodingException {
		int idx = 0;
		int idx2 = 0;
		while (idx < buffer.length) {
			idx2 = bfind(buffer, idx, M_KDJ_BYTE);
			if (idx2 >= 0) {
				// the headword starts after the preceding '1' byte
				for (idx = idx2; idx >= 0; idx--) {
					if (buffer[idx] == 0x31) {
						break;
					}
				}
				byte[] data;
				// idx is -1 here when no 0x31 byte precedes the marker in this page.
				if (idx < 0 && lastBuffer != null) {
					// headword began in the previous page
					byte[] dataAfter = Arrays.copyOfRange(buffer, idx + 1, idx2);
					for (idx = lastBuffer.length - 1; idx >= 0; idx--) {
						if (lastBuffer[idx] == 0x31) {
							break;
						}
					}
					byte[] dataBefore = Arrays.copyOfRange(lastBuffer, idx + 1, lastBuffer.length);
					data = new byte[dataBefore.length + dataAfter.length];
					for (int i = 0; i < dataBefore.length; i++) {
						data[i] = dataBefore[i];
					}
					for (int i = 0; i < dataAfter.length; i++) {
						data[dataBefore.length + i] = dataAfter[i];
					}
				}
				else {
					// Ends one byte before the marker, so that byte is left out of the headword.
					data = Arrays.copyOfRange(buffer, idx + 1, idx2 - 1);
				}
				String word = new String(data, "Windows-31J");
				byte[] data2 = Arrays.copyOfRange(buffer, idx2, idx2 + 17);
				String key = new String(data2, "Windows-31J");
				int bodyoff = 0xb4;
				String body;
				if (idx2 + bodyoff + 10 < buffer.length) {
					body = getBody(buffer, idx2 + bodyoff);
				}
				else {
					body = "??";
				}
				System.out.printf("%d\t%s\t%s\t%s\n", nEntry, key, word, body);
				// Moves past this marker so the next bfind finds the following entry.
				idx = idx2 + M_KDJ.length();
				nEntry++;
			}
			else {
				break;
			}
		}
		lastBuffer = Arrays.copyOf(buffer, buffer.length);
	}
	
	private void dump(String filename) throws Exception {
		InputStream			in = new FileInputStream(new File(filename));
		BufferedInputStream	bin = new BufferedInputStream(in);
		byte[]				buffer = new byte[2048];
		long				nskip;
		
		nskip = bin.skip(START_OFFSET);
		if (nskip != START_OFFSET) {
			bin.close();
			return;
		}
		for (int i = 0; i < 1; i++) {
			System.out.println("page " + i);
			int readlen = bin.read(buffer, 0, buffer.length);
			if (readlen == buffer.length) {
				dumpBody(buffer);
			}
			else {
				System.err.println("readlen = " + readlen);
			}
		}
		bin.close();
	}
	
	public static void main(String[] args) throws Exception {
		String file = (args.length > 0) ? args[0] : "BS98JL.M20";
		
		DumpBody app = new DumpBody();
		app.dump(file);
	}
}
