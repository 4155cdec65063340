/*
 * Writes an HTML definition list to standard output from the tab-separated files in a directory,
 * read in sorted name order. A file is used when its name starts with eiwa_ in any case and ends
 * in .txt. Each line's English headword, Japanese text and sound name go through fixJp. out then
 * builds a <dt>/<dd> pair with search keys from Util2, applies Util.normalize and Gaiji.convert,
 * and prints it. Options after the directory argument turn on Japanese keys and sound links;
 * progress and the entry count go to standard error.
 */
package zephyr.kagakudoujin.kagakueigo2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import zephyr.kagakudoujin.kagakueigo.Gaiji;
import zephyr.kagakudoujin.kagakueigo.Util;
import zephyr.util.ZephyrUtil;

public class MakeEJHtml {
	
	////////////////////////////////////////////////////
	private boolean withWav;
	private boolean makeJPkey;

	MakeEJHtml(String[] args) {
		this.withWav = false;
		this.makeJPkey = false;
		// Index 0 is the source directory, so option scanning starts at 1. Unknown words are
		// ignored.
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("jpenkey"))
				makeJPkey = true;
			else if (arg.equals("wav"))
				withWav = true;
		}
	}

	// ページ固有
	private void out(String en, String jp, String wav) {
		StringBuilder sb = new StringBuilder();
		//<dt>０－ＢＥＮＺＨＹＤＲＯＬ</dt><dd><p>∨０−ベンゾヒドロール</p></dd>
		String enNoDot = Util2.dropDot(en);
		// The title attribute carries the headword with dots dropped, which is also the text the
		// keys are built from.
		sb.append("<dt title=\"").append(enNoDot).append("\">").append(en).append("</dt>");
		sb.append(Util2.makeENKeys(enNoDot));
		if (makeJPkey)
			sb.append(Util2.makeKeys(jp, enNoDot));
		sb.append("<dd>");
		// An empty sound field gives no link even when the option is on.
		if (withWav && wav.length() > 0) {
			sb.append("<a href=\"wav/").append(wav).append(".WAV\">発音</a>");
		}
		sb.append("<p>").append(jp).append("</p></dd>");
		String txt = sb.toString();
		// Normalization runs on the finished HTML, so markup in both the headword and the Japanese
		// text is converted.
		txt = Util.normalize(txt);
		txt = Gaiji.convert(txt);
		System.out.println(txt);
	}
	
	////////////////////////////////////////////////////
	
	private static HashSet<Character> IRREGULARS = new HashSet<Character>();
	private static final String IRREGULARS_TXT = "\u7146\u9239\u70bb";
	
	static {
		for (int i = 0; i < IRREGULARS_TXT.length(); i++) {
			IRREGULARS.add(IRREGULARS_TXT.charAt(i));
		}
	}

	private String fixJp(String en, String jp) {
		// For this one headword, U+0013 control characters are removed from the Japanese text
		// before the check below.
		if (en.equals("heme i\uff65ron"))
			jp = jp.replace("\u0013", "");
		
		boolean hasIrregular = false;
		for (int i = 0; i < jp.length(); i++) {
			char c = jp.charAt(i);
			if (IRREGULARS.contains(c)) {
				hasIrregular = true;
			}
			// Control characters are reported together with the entry but are left in the text.
			if (c < ' ') { // 正常なら現れない（コントロールコードが入っている場合がある）
				System.err.println();
				System.err.printf("＊異常文字： '%c'=0x%x\n", c, (int)c);
				System.err.println(en + "\t" + jp);
			}
			
		}
		// The text is rebuilt only when a listed character occurs; otherwise the same string is
		// returned.
		if (hasIrregular) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < jp.length(); i++) {
				char c = jp.charAt(i);
				if (IRREGULARS.contains(c)) {
					// Each such character becomes a hex character reference, for example U+7146
					// becomes "&#x7146;".
					sb.append(String.format("&#x%x;", (int)c));
				}
				else {
					sb.append(c);
				}
			}
			return sb.toString();
		}
		else {
			return jp;
		}
	}

	////////////////////////////////////////////////////

	private int nEntry = 0;
					
	private void loadEIWAFile(File file) throws Exception {
		System.err.print(file.getName() + " ");
		InputStream in = new FileInputStream(file);
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
		String line;
		while ((line = br.readLine()) != null) {
			// タブ区切り
			ArrayList<String> list = Util2.splitTab(line, 6);
			String en = list.get(3);
			String jp = list.get(4);
			String wav = list.get(5);
			jp = fixJp(en, jp);
			out(en, jp, wav);
			nEntry++;
		}
		br.close();
	}
	
	// 本文、項目名を出力する
	private void loadEIWA(File dir) throws Exception {
		String[] files = dir.list();
		// Sorting fixes the file order, and with it the order of entries in the output.
		Arrays.sort(files);
		System.out.println("<html><body>");
		for (String file: files) {
			String l = file.toLowerCase();
			// The prefix test is case-insensitive, but the .txt test uses the unchanged name, so
			// the extension must be lower case.
			if (l.startsWith("eiwa_") && file.endsWith(".txt"))
				loadEIWAFile(new File(dir, file));
		}		
		System.out.println("</body></html>");
		System.err.println();
		System.err.println(nEntry + "項目");
	}
	
	public static void main(String[] args) throws Exception {
		String txtDir = (args.length > 0) ? args[0] : "C:\\Program Files\\Kagaku-Dojin\\化学英語の活用辞典Ver.2\\mst\\txt";
		File dir = new File(txtDir);
		if (!dir.exists()) {
			System.err.println(txtDir + " がありません");
			return;
		}
		if (!dir.isDirectory()) {
			System.err.println(txtDir + " はディレクトリではありません");
			return;
		}
		System.err.println(dir.getAbsolutePath() + " から取り込みます");
		ZephyrUtil.setShiftJisOuput();

		MakeEJHtml app = new MakeEJHtml(args);
		
		app.loadEIWA(dir);
	}

}
