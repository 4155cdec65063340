/*
 * Writes an HTML definition list to standard output from one tab-separated file, one line per
 * entry. out skips lines whose headword or English column is empty and prefixes the headword with
 * an asterisk. It adds image links for the gif and mol columns when the matching option is given
 * after the file name. The built text then goes through Util.normalize and Gaiji.convert.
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

public class MakeRyakugoHtml {
	
	////////////////////////////////////////////////////
	private boolean showMol;
	private boolean showGif;

	MakeRyakugoHtml(String[] args) {
		this.showMol = false;
		this.showGif = false;
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("gif"))
				showGif = true;
			else if (arg.equals("mol"))
				showMol = true;
		}
	}

	// ページ固有
	private void out(String dt, String en, String rep, String gif, String mol) {
		// load still counts skipped lines in nEntry.
		if (dt.isEmpty() || en.isEmpty())
			return;
		StringBuilder sb = new StringBuilder();
		sb.append("<dt>*").append(dt).append("</dt>");
		sb.append("<dd>");
		if (!en.isEmpty()) {
			sb.append("<p>").append(en).append("</p>");
		}
		// Names starting with dum get no image, the same as an empty name.
		if (showGif && !gif.isEmpty() && !gif.startsWith("dum")) {
			sb.append("<p><img src=\"jpg/").append(gif).append(".jpg\"/></p>");
		}
		if (showMol && !mol.isEmpty() && !mol.startsWith("dum")) {
			// A mol name yields two images, name.mol0.jpg and name.mol1.jpg.
			sb.append("<p><img src=\"moljpg/").append(mol).append(".mol0.jpg\"/>");
			sb.append(" <img src=\"moljpg/").append(mol).append(".mol1.jpg\"/></p>");
		}
		sb.append("</dd>");
		String txt = sb.toString();
		txt = txt.replace("<I>N</N>,<I>N</I>", "<I>N</I>,<I>N</I>"); // これが化学組成式と誤認識される事がある（例：n,n-DIETHYLANILINE
		txt = Util.normalize(txt);
		txt = Gaiji.convert(txt);
		System.out.println(txt);
	}
	////////////////////////////////////////////////////

	private int nEntry = 0;
					
	private void load(File file) throws Exception {
		System.err.print(file.getName() + " ");
		InputStream in = new FileInputStream(file);
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
		System.out.println("<html><body>");
		String line;
		while ((line = br.readLine()) != null) {
			// タブ区切り
			ArrayList<String> list = Util2.splitTab(line, 6);
			String dt = list.get(1);
			String en = list.get(2);
			String rep = list.get(3);
			String mol = list.get(4);
			String gif = list.get(5);
			// Column 5 is passed as gif and column 4 as mol, so the argument order differs from
			// the column order.
			out(dt, en, rep, gif, mol);
			nEntry++;
		}
		br.close();
		System.out.println("</body></html>");
		System.err.println();
		System.err.println(nEntry + "項目");
	}
	
	public static void main(String[] args) throws Exception {
		String filename = (args.length > 0) ? args[0] : "C:\\Program Files\\Kagaku-Dojin\\化学英語の活用辞典Ver.2\\mst\\txt\\RYAKUGO.txt";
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

		MakeRyakugoHtml app = new MakeRyakugoHtml(args);
		
		app.load(file);
	}

}
