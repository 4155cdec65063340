/*
 * Looks up a Unicode character for each code line in a text dump read as Windows-31J. Two
 * tab-separated tables are loaded first: the first fills jisx2chMap and sjis2chMap, and the second
 * fills hojo2chMap, each mapping a code to the character in column one. main loads both before the
 * dump. While the dump is read, a headword line sets the current kanji, and each later code line
 * under it is resolved through one map and printed as one tab-separated result.
 */
package zephyr.taishukan.kangorin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GaijiFinder {
	private final HashMap<String, String> jisx2chMap = new HashMap<String, String>();
	private final HashMap<String, String> sjis2chMap = new HashMap<String, String>();
	private final HashMap<String, String> hojo2chMap = new HashMap<String, String>();
	
	private void loadJISX(String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

		String line;
		while ((line = br.readLine()) != null) {
			String[] v = line.split("\t");
			String uni = v[0];
			// Drops the fifth character of the second column, so "1-16-01" is stored as the key
			// "1-1601".
			String jisx = v[1].substring(0, 4) + v[1].substring(5);
			String sjis = v[2];
			jisx2chMap.put(jisx, uni);
			sjis2chMap.put(sjis, uni);
		}
		br.close();
	}
	
	private void loadHojo(String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

		String line;
		while ((line = br.readLine()) != null) {
			String[] v = line.split("\t");
			String uni = v[0];
			String hojo = v[1];
			hojo2chMap.put(hojo, uni);
		}
		br.close();
	}

	private void out(String kanji, String codeTxt, String uni) {
		if (uni != null) {
			// Prints the kanji, the code text, the character and its first code point as at least
			// four uppercase hex digits.
			System.out.println(kanji + "\t" + codeTxt + "\t" + uni + "\t" +
					String.format("%04X", uni.codePointAt(0)));
		} else {
			System.out.println(kanji + "\t" + codeTxt);
		}
	}

	private void parse(String kanji, String codeTxt) {
		// Bracketed hex tags are removed before the text is split into columns.
		codeTxt = codeTxt.replaceAll("<[0-9A-F]+{4}>", "");
		codeTxt = MakeBodyHtml.zen2han(codeTxt);
		
		// The first column not equal to U+2015 picks the map, in the order jisx2chMap, sjis2chMap,
		// hojo2chMap. A key missing from its map prints the line without a character, as does a
		// line whose columns are all U+2015.
		String[] v = codeTxt.split("\\|");
		if (!v[0].equals("\u2015")) {
			out(kanji, codeTxt, jisx2chMap.get(v[0]));
		} else if (!v[1].equals("\u2015")) {
			out(kanji, codeTxt, sjis2chMap.get(v[1]));
		} else if (v.length == 3 && !v[2].equals("\u2015")) {
			out(kanji, codeTxt, hojo2chMap.get(v[2]));
		} else {
			out(kanji, codeTxt, null);
		}
	}

	private static final Pattern MIDASHI_OYA =
	                Pattern.compile("<1F09><0002><1F41><0160>【<([0-9A-F]+{4})>】<1F61><1F0A>");
	private static final Pattern MIDASHI_KYUUJI =
	                Pattern.compile("<1F09><0031><([0-9A-F]+{4})><1F0A>");
	private static final Pattern KANJI_CODE = Pattern.compile("<1F09><00(24|37)>(.+)<1F0A>");

	private void load(String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));

		String kanji = null;
		String line;
		while ((line = br.readLine()) != null) {
			// Any of these markers ends the current entry, so code lines after it are ignored
			// until a headword sets kanji again. The headword patterns below are tested on the
			// same line and can set it at once.
			if (line.contains("<1F09><0002>") || line.contains("<1F09><0031>") ||
					line.contains("<1F09><0090>")) {
				kanji = null;
			}
			Matcher m = MIDASHI_OYA.matcher(line);
			if (m.find()) {
				kanji = m.group(1);
				continue;
			}
			m = MIDASHI_KYUUJI.matcher(line);
			if (m.find()) {
				kanji = m.group(1);
				continue;
			}
			if (kanji != null) {
				m = KANJI_CODE.matcher(line);
				if (m.find()) {
					parse(kanji, m.group(2));
				}
			}
		}
		br.close();
	}

	public static void main(String[] args) throws Exception {
		GaijiFinder app = new GaijiFinder();
		String kangorin = args.length > 0 ? args[0] : "kangorin.txt";
		String jisx = args.length > 1 ? args[1] : "jisxtable.txt";
		String hojo = args.length > 2 ? args[2] : "hojotable.txt";
		app.loadJISX(jisx);
		app.loadHojo(hojo);
		app.load(kangorin);
	}
}
