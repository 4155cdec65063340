package zephyr.kenkyusha.readers3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gaiji code (e.g. "A121") to Unicode text, from a GaijiMap.xml of
 * &lt;gaijiMap unicode="#xHHHH" ebcode="A121"/&gt; lines.
 */
public class R3Gaiji {

	private static final Pattern GAIJI_MAP = Pattern.compile("unicode=\"#x([0-9A-Fa-f]+)\"\\s+ebcode=\"([0-9A-Fa-f]+)\"");

	private final HashMap<String, String> gaijiMap = new HashMap<String, String>();

	public R3Gaiji(String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = GAIJI_MAP.matcher(line);
			if (m.find()) {
				gaijiMap.put(m.group(2).toUpperCase(), new String(Character.toChars(Integer.parseInt(m.group(1), 16))));
			}
		}
		br.close();
		System.err.println("load " + gaijiMap.size() + " gaiji from " + filename);
	}

	/**
	 * A code the map lacks is reported and written as a reference, e.g. "&#xA121;".
	 */
	public String gaiji(String code) {
		String uni = gaijiMap.get(code);
		if (uni != null) {
			return uni;
		}
		System.err.println("unknown gaiji " + code);
		return "&#x" + code + ";";
	}
}
