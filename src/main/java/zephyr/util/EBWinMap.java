/*
 * Loads a table from a file at construction time, mapping codes to replacement text, and looks
 * codes up by exact key.
 */
package zephyr.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EBWinMap {
	private final HashMap<String, String> map = new HashMap<String, String>();
	public EBWinMap(String filename) throws Exception {
		load(filename);
	}
	/**
	 * A line such as "hA121\tu0041,u0042" maps A121 to "AB": each comma-separated entry drops its
	 * first character and the rest is read as a hex code point. Lines with no match anywhere are
	 * skipped.
	 */
	private static final Pattern MAP = Pattern.compile("[hz]([0-9A-Z]+)\t([u0-9A-F,]+)");
	private void load(String filename) throws Exception{
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line;
		while((line = br.readLine())!= null) {
			Matcher m = MAP.matcher(line);
			if(!m.find()) {
				continue;
			}
			
			StringBuilder sb = new StringBuilder();
			for(String code: m.group(2).split(",")) {
				int c = Integer.parseInt(code.substring(1), 16);
				sb.appendCodePoint(c);
			}
			
			String ebcode = m.group(1);
			String replace = sb.toString();
			
			map.put(ebcode.toUpperCase(), replace);
		}
		br.close();
		System.err.println("load " + map.size() + " gaiji map from " + filename);
	}
	
	public String replace(String code) {
		return map.get(code);
	}
}
