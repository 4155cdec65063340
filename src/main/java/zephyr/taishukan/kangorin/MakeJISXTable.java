/*
 * Pulls character codes out of an HTML table read as UTF-8, one table row per line, and skips
 * lines without a full match. For each row it prints in UTF-8 a tab-separated line: the character,
 * a dashed code such as "1-16-01", a hex code and a Unicode hex value. GaijiFinder.loadJISX reads
 * these columns in this order, taking the dashed code for jisx2chMap and the third column for
 * sjis2chMap.
 */
package zephyr.taishukan.kangorin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class MakeJISXTable {
	private static final Pattern CODE_LINE =
		Pattern.compile(">(.)</td><td>([12]-[0-9][0-9]-[0-9][0-9])</td><td>0x([0-9A-F]+)</td><td>U\\+([0-9A-F]+)</td>");

	private void load(String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br =
			new BufferedReader(new InputStreamReader(in, "UTF-8"));

		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = CODE_LINE.matcher(line);
			if (!m.find()) continue;
			System.out.println(m.group(1)
					+ "\t" + m.group(2)
					+ "\t" + m.group(3)
					+ "\t" + m.group(4));
		}
		br.close();
	}

	public static void main(String[] args) throws Exception {
		ZephyrUtil.setUTF8Ouput();
		MakeJISXTable app = new MakeJISXTable();
		app.load(args[0]);
	}
}
