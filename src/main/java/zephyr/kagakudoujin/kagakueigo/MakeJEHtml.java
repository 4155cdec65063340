/*
 * Converts the Japanese-to-English data file into an HTML definition list on standard output. It
 * follows the same load-then-parse flow as the English-to-Japanese converter. parse reads the
 * Japanese headword, its English text and an optional reading, and prints one <dt>/<dd> pair. When
 * Util.getData yields no English field, the text is read by scanning the bytes directly. The
 * enjpkey argument adds index keys built from the English text.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;

import zephyr.kagakudoujin.kagakueigo2.Util2;
import zephyr.util.ZephyrUtil;

public class MakeJEHtml {
	private boolean makeENkey = false;

	/**
	 * コンストラクタ。
	 * 
	 * @param args
	 */
	MakeJEHtml(String[] args) {
		// args[0] is the file path, so options start at index 1.
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("enjpkey")) {
				makeENkey = true;
			}
		}
	}

	private void parse(byte[] entry) throws UnsupportedEncodingException {
		// 和
		EntryData jp = Util.getData(entry, Util.DELIM_03, 0);
		// 対応英
		EntryData en = Util.getData(entry, Util.DELIM_04, jp.nextIndex);
		if (en == null) {
			// 04区切りの後ろ4バイトを飛ばし、05区切りまでを英とする
			int start = Util.findData(entry, jp.nextIndex, entry.length, Util.DELIM_04);
			// Entries missing either marker are reported with their Japanese text and skipped, so
			// no output line is written for them.
			if (start < 0) {
				System.err.println("和英部異常:04なし");
				System.err.println(jp.txt);
				return;
			}
			start += Util.DELIM_04.length + 4;
			int end = Util.findData(entry, start, entry.length, Util.DELIM_05);
			if (end < 0) {
				System.err.println("和英部異常:05なし");
				System.err.println(jp.txt);
				return;
			}

			// The bytes are decoded as Windows-31J. nextIndex is set to the DELIM_05 position, so
			// the reading search below begins there.
			String txt = new String(Arrays.copyOfRange(entry, start, end), "Windows-31J");
			en = new EntryData(txt, end);
		}
		// カナ
		EntryData kana = Util.getData(entry, Util.DELIM_05, en.nextIndex);

		StringBuilder sb = new StringBuilder();
		sb.append("<dt>");
		sb.append(jp.txt);

		// The reading is optional; without it the headword is written alone.
		if (kana != null) {
			sb.append("【").append(kana.txt).append("】</dt>");
		} else {
			sb.append("</dt>");
		}

		if (makeENkey) {
			sb.append(Util2.makeKeys(en.txt, jp.txt));
		}

		sb.append("<dd>");
		sb.append("<p>");
		sb.append(en.txt);
		sb.append("</p></dd>");

		String txt = sb.toString();
		txt = Util.normalize(txt);
		txt = Gaiji.convert(txt);

		System.out.println(txt);
	}

	private void load(File file) throws Exception {
		LinkedList<byte[]> entries = FileLoader.load(file, Util.DELIM_ENTRY);

		System.out.println("<html><body>");

		for (byte[] entry : entries) {
			parse(entry);
		}

		System.out.println("</body></html>");
	}

	public static void main(String[] args) throws Exception {
		String filename = args.length > 0 ? args[0] : "Dict\\yougosyu\\DBSite\\DATA\\@f02002.dat";

		File file = new File(filename);
		System.err.println(file.getAbsolutePath() + " から取り込みます");

		ZephyrUtil.setShiftJisOuput();

		MakeJEHtml app = new MakeJEHtml(args);
		app.load(file);
	}
}
