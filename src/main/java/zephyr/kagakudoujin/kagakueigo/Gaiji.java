/*
 * Replaces image-tag markup for special characters with their real characters. Each register call
 * builds the exact tag text, such as <IMG-ang>a</IMG-ang>, and maps it to ZephyrUtil.uni2hex of
 * the real character. convert finds each tag-shaped span, substitutes the mapped value, and keeps
 * unknown spans unchanged.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.util.HashMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

/**
 * ユーザー文字。
 */
public class Gaiji {
	private static final boolean DUMP = false;

	private static final TreeSet<Character> chSet = new TreeSet<Character>();

	private static final HashMap<String, String> gaijiMap = new HashMap<String, String>();

	private static void register(String tag, String dropChar, String realChar) {
		StringBuilder sb = new StringBuilder();
		sb.append("<IMG-").append(tag).append(">").append(dropChar).append("</IMG-").append(tag).append(">");
		gaijiMap.put(sb.toString(), ZephyrUtil.uni2hex(realChar));
	}

	static {
		register("ac0", "e", "é");
		register("ac1", "e", "é");
		register("ang", "a", "å");
		register("c", "c", "č");
		register("mho", "mho", "℧");
		register("n", "n", "n̄");
		register("o", "o", "ø");
		register("uma", "a", "ä");
		register("ume", "e", "ë");
		register("umo0", "o", "ö");
		register("umo1", "o", "ö");
		register("umu", "u", "ü");
		register("x", "x", "x̄");
	}

	/**
	 * Matches any opening and closing IMG tag pair around non-tag text; only the exact strings in
	 * gaijiMap are replaced.
	 */
	private static final Pattern GAIJI = Pattern.compile("<IMG-[^>]+>[^<>]+</IMG-[^>]+>");

	public static String convert(String txt) {
		StringBuilder sb = null;
		Matcher m = GAIJI.matcher(txt);
		int idx = 0;

		while (m.find()) {
			// The builder is created only on the first match, so text without tags is returned as
			// the same instance.
			if (sb == null) {
				sb = new StringBuilder();
			}
			if (idx < m.start()) {
				sb.append(txt.substring(idx, m.start()));
			}

			String realChar = gaijiMap.get(m.group());
			if (realChar != null) {
				sb.append(realChar);
			} else {
				// Unknown tags are reported on standard error and copied through unchanged.
				System.err.println("外字：" + m.group());
				sb.append(m.group());
			}

			idx = m.end();
		}

		if (sb == null) {
			return txt;
		}
		if (idx < txt.length()) {
			sb.append(txt.substring(idx));
		}
		return sb.toString();
	}
}
