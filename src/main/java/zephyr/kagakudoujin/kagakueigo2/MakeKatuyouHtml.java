/*
 * Reads a tab-separated text file line by line and passes each line's fields to a KatuyouWriter.
 * The writer prints all entries once main has loaded the whole file.
 */
package zephyr.kagakudoujin.kagakueigo2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import zephyr.kagakudoujin.kagakueigo.KatuyouWriter;
import zephyr.util.ZephyrUtil;

public class MakeKatuyouHtml {

	////////////////////////////////////////////////////

	private final KatuyouWriter kWriter;

	MakeKatuyouHtml(String[] args) {
		kWriter = new KatuyouWriter(args, 2);
	}

	////////////////////////////////////////////////////

	private String[] toWords(String line) {
		// Returns null for a blank field. Otherwise it returns the parts between full-width
		// commas, dropping the spaces after each comma; a field without commas gives a single
		// word.
		line = line.trim();
		if (line.isEmpty())
			return null;
		// 全角カンマで区切る
		return line.split("， *");
	}

	private void load(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
		String line;
		while ((line = br.readLine()) != null) {
			// タブ区切り
			ArrayList<String> list = Util2.splitTab(line, 11);

			String jp = list.get(1);
			String kana = list.get(2);
			String enTxts = list.get(3);
			String ens = list.get(9);
			String jps = list.get(10);
			String jpRels = list.get(4);

			String[] enWords = toWords(ens);
			String[] jpWords = toWords(jps);
			// The English text is passed as null, and column 3 goes in the fourth slot, which the
			// binary reader in kagakueigo fills from its values file.
			kWriter.addEntry(jp, kana, null, enTxts, enWords, jpWords, jpRels);
		}
		br.close();
	}

	public static void main(String[] args) throws Exception {
		String filename = (args.length > 0) ? args[0]
				: "C:\\Program Files\\Kagaku-Dojin\\化学英語の活用辞典Ver.2\\mst\\txt\\katuyou_new.txt";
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

		MakeKatuyouHtml app = new MakeKatuyouHtml(args);
		app.load(file);

		// 表示
		app.kWriter.out();

	}

}
