/*
 * Skips a fixed byte offset and reads up to 4890 pages of 2048 bytes, printing each headword
 * record as a numbered tab-separated line. dumpHeader parses each page on its own from the page
 * start, while nEntry keeps counting across pages; reading stops at the first short read.
 */
package zephyr.ms.bookshelf2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class DumpHeadwords {
	private static final int START_OFFSET = 237493945;
	
	private int nEntry = 0;
	private void dumpHeader(byte[] buffer)
			throws UnsupportedEncodingException {
		int start = 0;
		int i = start;
		// Stopping 16 bytes early keeps the six record bytes read after a terminator inside the
		// buffer.
		while (i < buffer.length - 16) {
			if (buffer[i] == 0) {
				// 正終端
				if (i - start >= 2) {
					byte[] byteword = Arrays.copyOfRange(buffer, start, i);
					String word = new String(byteword, "Windows-31J");
					i++;
					// |表記数(2バイト)|アドレス(4バイト)|
					int data1 = ((buffer[i + 1] & 0xff) << 8) | (buffer[i] & 0xff);
					int data2 = ((buffer[i + 5] & 0xff) << 24) | ((buffer[i + 4] & 0xff) << 16) | ((buffer[i + 3] & 0xff) << 8) | (buffer[i + 2] & 0xff);
					// Only counts of 1 to 10 are printed, though i still advances past the record.
					if (data1 > 0 && data1 <= 10) {
						System.out.printf("%d\t%s\t%04X %08X\n", nEntry, word, data1, data2);
						nEntry++;
					}
					
					i += 6;
					start = i;
					
					// 終端が重複していれば終了
					if (i > buffer.length || buffer[i] == 0) {
						break;
					}
				}
				else {
					break;
				}
			}
			else {
				i++;
			}
		}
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
		for (int i = 0; i < 4890; i++) {
			System.out.printf("page %d offset=0x%X\n", i, START_OFFSET + buffer.length * i);
			int readlen = bin.read(buffer, 0, buffer.length);
			if (readlen == buffer.length) {
				dumpHeader(buffer);
			}
			else {
				System.err.println("readlen = " + readlen);
				break;
			}
		}
		bin.close();
	}
	
	public static void main(String[] args) throws Exception {
		String file = (args.length > 0) ? args[0] : "BS98JL.M20";
		
		DumpHeadwords app = new DumpHeadwords();
		app.dump(file);
	}
}
