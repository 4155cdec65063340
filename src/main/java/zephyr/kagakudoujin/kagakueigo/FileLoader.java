/*
 * Reads a whole file into memory and cuts it into byte records separated by a delimiter sequence.
 * load finds the first delimiter from startOffset and takes the bytes between each delimiter and
 * the next as one record. Everything after the last delimiter becomes a final record. BinData
 * copies each record out of the file buffer, so the returned arrays are independent of it.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;

public class FileLoader {
	/**
	 * Binary Data.
	 */
	private static class BinData {
		private byte[] data = null;

		void add(byte[] buffer, int start, int end) {
			int len = end - start;

			if (data == null) {
				data = Arrays.copyOfRange(buffer, start, end);
			} else {
				byte[] newdata = Arrays.copyOf(data, data.length + len);
				System.arraycopy(buffer, 0, newdata, data.length, len);
				data = newdata;
			}
		}

		byte[] get() {
			return data;
		}

		void clear() {
			data = null;
		}

		@Override
		public String toString() {
			if (data == null) {
				return "null";
			}

			try {
				// Records are decoded as Windows-31J for display only; the stored bytes are never
				// changed.
				return new String(data, "Windows-31J");
			} catch (UnsupportedEncodingException e) {
				return "?";
			}
		}
	}

	static LinkedList<byte[]> load(File file, byte[] delim) throws Exception {
		return load(file, delim, 0);
	}

	static LinkedList<byte[]> load(File file, byte[] delim, int startOffset) throws Exception {
		int start, end;
		LinkedList<byte[]> result = new LinkedList<byte[]>();
		BinData bdata = new BinData();

		byte[] buffer = loadBinary(file);
		// A short read in loadBinary yields null, and the caller then gets an empty list rather
		// than an exception.
		if (buffer == null) {
			return result;
		}
		start = Util.findData(buffer, startOffset, buffer.length, delim);
		while (start < buffer.length) {
			start += delim.length;

			end = Util.findData(buffer, start, buffer.length, delim);
			// Two delimiters back to back: the loop runs again, adds delim.length once more and so
			// steps over the second delimiter without emitting an empty record.
			if (start == end) {
				// 両端が一致の場合はエントリではない。
				continue;
			}

			// A result below start is taken as no further delimiter, so the else branch takes the
			// rest of the file as the last record.
			if (start < end) {
				// 通常モード
				bdata.add(buffer, start, end);
				result.add(bdata.get());
				// Clearing makes the next add begin a fresh array instead of appending to the
				// record just added.
				bdata.clear();
				start = end;
			} else {
				// ファイル末のエントリ
				bdata.add(buffer, start, buffer.length);
				result.add(bdata.get());
				break;
			}
		}
		return result;
	}

	static byte[] loadBinary(File file) throws Exception {
		int readlen;

		InputStream in = new FileInputStream(file);
		BufferedInputStream bin = new BufferedInputStream(in);

		byte[] buffer = new byte[(int) file.length()];
		readlen = bin.read(buffer, 0, buffer.length);
		bin.close();
		// Reads with a single read call; a partial read counts as failure.
		if (readlen == file.length()) {
			return buffer;
		}
		return null;
	}
}
