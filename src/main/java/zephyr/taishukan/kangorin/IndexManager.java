/*
 * Maps an index string to the keys of a dictionary entry, using two Windows-31J listings read in
 * the constructor: written forms and kana readings. Each listing line carries a bracketed hex
 * "high:low" position. makeIndex turns every position into the same string shape, so getKey can
 * join both maps under one index and render every matching form and reading as XML key elements.
 */
package zephyr.taishukan.kangorin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.MultiHashMap;

public class IndexManager {
	private final MultiHashMap<String, String> idx2hyokiMap =
		new MultiHashMap<String, String>();
	private final MultiHashMap<String, String> idx2kanaMap =
		new MultiHashMap<String, String>();

	public IndexManager(String hyokiFile,
			String kanaFile) throws Exception {
		loadHyoki(hyokiFile);
		loadKana(kanaFile);
	}

	private String makeIndex(String high, String low)
	{
		// Pads the low part to three characters. For example, high "1A" with low "5" gives
		// "1A005". A low part longer than three characters prints a message and yields "".
		switch (low.length()) {
			case 1:
				return high + "00" + low;
			case 2:
				return high + "0" + low;
			case 3:
				return high + low;
		}
		System.err.println("invalid high:low " + high + ":" + low);
		return "";
	}

	private static final Pattern HYOKI_LINE =
		Pattern.compile("^(.+?)\\[[0-9]+\\]\t\\[0*([0-9A-F]+):0*([0-9A-F]+)\\]");
	private void loadHyoki(String hyokiFile) throws Exception {
		InputStream in = new FileInputStream(new File(hyokiFile));
		BufferedReader br =
			new BufferedReader(new InputStreamReader(in, "Windows-31J"));

		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = HYOKI_LINE.matcher(line);
			if (!m.find()) continue;
			String hyoki = m.group(1);
			// Forms made only of full-width digits are skipped.
			if (hyoki.matches("[０-９]+")) continue;
			String index = makeIndex(m.group(2), m.group(3));
			// The pattern strips leading zeros, so an index starting with "0" only arises from an
			// all-zero high part. That case stops the program.
			if (index.startsWith("0")) {
				System.err.println("invalid idx: " + m.group());
				System.exit(1);
			}
			idx2hyokiMap.put(index, hyoki);
		}
		br.close();
		System.err.println("load " + idx2hyokiMap.size() + " from " + hyokiFile);
	}

	private static final Pattern KANA_LINE =
		Pattern.compile("^C0:([^\\[]+)\\[[0-9]+\\]\t\\[0*([0-9A-F]+):0*([0-9A-F]+)\\]");
	private void loadKana(String kanaFile) throws Exception {
		InputStream in = new FileInputStream(new File(kanaFile));
		BufferedReader br =
			new BufferedReader(new InputStreamReader(in, "Windows-31J"));

		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = KANA_LINE.matcher(line);
			if (!m.find()) continue;
			String kana = m.group(1);
			String index = makeIndex(m.group(2), m.group(3));
			idx2kanaMap.put(index, kana);
		}
		br.close();
		System.err.println("load " + idx2kanaMap.size() + " from " + kanaFile);
	}

	public String getKey(String idx) {
		LinkedList<String> hyokiList = idx2hyokiMap.getWithoutNull(idx);
		LinkedList<String> kanaList = idx2kanaMap.getWithoutNull(idx);
		// Returns null only when the index has neither a form nor a reading. Otherwise all forms
		// come before all readings.
		if (hyokiList.isEmpty() && kanaList.isEmpty()) return null;
		StringBuilder sb = new StringBuilder();
		for (String hyoki : hyokiList) {
			sb.append("<key type=\"表記\">");
			sb.append(hyoki);
			sb.append("</key>");
		}
		for (String kana : kanaList) {
			sb.append("<key type=\"かな\">");
			sb.append(kana);
			sb.append("</key>");
		}
		return sb.toString();
	}
}
