/*
 * Reduces a UTF-8 tab-separated code listing to lines with six fields: two two-digit numbers, a
 * hex value, two more hex values and one character. For each match it prints in UTF-8 the
 * character, the two numbers joined, the first hex value and the third. For example, numbers "01"
 * and "02" become "0102". The character-then-code order is what GaijiFinder.loadHojo reads as its
 * map entries.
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

public class MakeHojoTable {
	private static final Pattern CODE_LINE =
		Pattern.compile("([0-9][0-9])\t([0-9][0-9])\t([0-9A-F]+{4})\t([0-9A-F]+)\t([0-9A-F]+)\t(.)");

	private void load(String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br =
			new BufferedReader(new InputStreamReader(in, "UTF-8"));

		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = CODE_LINE.matcher(line);
			if (!m.find()) continue;
			System.out.println(m.group(6)
					+ "\t" + m.group(1)+m.group(2) + "\t" + m.group(3)
					+ "\t" + m.group(5));
		}
		br.close();
	}

	public static void main(String[] args) throws Exception {
		ZephyrUtil.setUTF8Ouput();
		MakeHojoTable app = new MakeHojoTable();
		app.load(args[0]);
	}
}
