/*
 * Turns one tab-separated file into an HTML definition list on standard output. In each line,
 * columns 2, 3 and 4 give the Japanese headword, the English text and the reading. out prints a
 * <dt> with the reading in 【】 and a <dd> with the English, after Util.normalize and Gaiji.convert.
 * The option enjpkey, given after the file name, adds search keys from Util2.makeKeys.
 */
package zephyr.kagakudoujin.kagakueigo2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import zephyr.kagakudoujin.kagakueigo.Gaiji;
import zephyr.kagakudoujin.kagakueigo.Util;
import zephyr.util.ZephyrUtil;

public class MakeJEHtml {
	
	////////////////////////////////////////////////////

	MakeJEHtml(String[] args) {
		this.makeENkey = false;
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("enjpkey"))
				makeENkey = true;
		}
	}

	private boolean makeENkey;

	// ページ固有
	private void out(String jp, String kana, String en) {
		StringBuilder sb = new StringBuilder();
		//<dt>ＡＡ【あーるえー】</dt><dd><p>ＲＲ</p></dd>
		sb.append("<dt>").append(jp).append("【").append(kana).append("】</dt>");
		if (makeENkey)
			sb.append(Util2.makeKeys(en, jp));
		sb.append("<dd><p>").append(en).append("</p></dd>");
		String txt = sb.toString();
		txt = Util.normalize(txt);
		txt = Gaiji.convert(txt);
		System.out.println(txt);
	}

	////////////////////////////////////////////////////

	private int nEntry = 0;
					
	private void loadWAEI(File file) throws Exception {
		System.err.print(file.getName() + " ");
		InputStream in = new FileInputStream(file);
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
		// The html and body tags are opened before the first line is read and closed after the
		// last, so the page wraps every entry.
		System.out.println("<html><body>");
		String line;
		while ((line = br.readLine()) != null) {
			// タブ区切り
			ArrayList<String> list = Util2.splitTab(line, 5);
			String jp = list.get(2);
			String kana = list.get(4);
			String en = list.get(3);
			out(jp, kana, en);
			nEntry++;
		}
		br.close();
		System.out.println("</body></html>");
		System.err.println();
		// The count covers every line read, one entry per line.
		System.err.println(nEntry + "項目");
	}
	
	public static void main(String[] args) throws Exception {
		String filename = (args.length > 0) ? args[0] : "C:\\Program Files\\Kagaku-Dojin\\化学英語の活用辞典Ver.2\\mst\\txt\\WAEI.txt";
		File file = new File(filename);
		if (!file.exists()) {
			System.err.println(filename + " がありません");
			return;
		}
		if (!file.canRead()) {
			System.err.println(filename + " は読み込めません");
			return;
		}
		System.err.println(file.getAbsolutePath() + " から取り込みます");
		ZephyrUtil.setShiftJisOuput();

		MakeJEHtml app = new MakeJEHtml(args);
		
		app.loadWAEI(file);
	}

}
