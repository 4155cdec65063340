/*
 * Converts the English-to-Japanese data file into an HTML definition list on standard output. main
 * takes the file path from the first argument or a fixed default, and calls
 * ZephyrUtil.setShiftJisOuput before any output. load splits the file into entries on
 * Util.DELIM_ENTRY, and parse pulls out each entry's fields by their delimiters and prints one
 * <dt>/<dd> pair. Options are jpenkey, which adds Japanese index keys, and wav, which adds a
 * pronunciation link.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.io.File;
import java.util.LinkedList;

import zephyr.kagakudoujin.kagakueigo2.Util2;
import zephyr.util.ZephyrUtil;

public class MakeEJHtml {
	private boolean makeJPkey = false;
	private boolean withWav = false;

	/**
	 * コンストラクタ。
	 * 
	 * @param args
	 */
	MakeEJHtml(String[] args) {
		// args[0] is the file path, so options start at index 1.
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("jpenkey")) {
				makeJPkey = true;
			} else if (arg.equals("wav")) {
				withWav = true;
			}
		}
	}

	private void parse(byte[] entry) {
		// 英
		EntryData en = Util.getData(entry, Util.DELIM_03, 0);
		// 対応和
		EntryData jp = Util.getData(entry, Util.DELIM_04, en.nextIndex);

		// 音声
		EntryData wavNo = Util.getData(entry, Util.DELIM_06, jp.nextIndex);
		// Both voice fields are searched from the end of the Japanese field. The link appears only
		// when both are present and the wav option is set.
		EntryData hasWav = Util.getData(entry, Util.DELIM_07, jp.nextIndex);

		StringBuilder sb = new StringBuilder();
		sb.append("<dt>");
		sb.append(en.txt);
		sb.append("</dt>");
		sb.append(Util2.makeENKeys(en.txt));
		if (makeJPkey) {
			sb.append(Util2.makeKeys(jp.txt, en.txt));
		}
		sb.append("<dd>");
		if (wavNo != null && hasWav != null && withWav) {
			sb.append("<a href=\"voice/");
			sb.append(wavNo.txt);
			sb.append(".WAV\">発音</a>");
		}
		sb.append("<p>");
		sb.append(jp.txt);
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
		String filename = args.length > 0 ? args[0] : "Dict\\yougosyu\\DBSite\\DATA\\@f02001.dat";

		MakeEJHtml app = new MakeEJHtml(args);
		File file = new File(filename);
		System.err.println(file.getAbsolutePath() + " から取り込みます");

		ZephyrUtil.setShiftJisOuput();

		app.load(file);
	}
}
