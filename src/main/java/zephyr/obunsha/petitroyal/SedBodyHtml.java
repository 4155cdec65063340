/*
 * Filters body HTML line by line from standard input to standard output. Each line first gets the
 * entity and markup substitutions applied by ZephyrUtil.sed. fixJPKey then strips ykg tags while
 * keeping their content. It collects the readings found in them and, when the line has a dt
 * heading, inserts keys built by AppendLatinKeys before the dd. nJPKey sums the inserted keys over
 * all lines and is reported at the end.
 */
package zephyr.obunsha.petitroyal;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.AppendLatinKeys;
import zephyr.util.ZephyrUtil;

public class SedBodyHtml {
	/**
	 * Group 2 is the heading text without an optional bold tag and leading asterisks; "<dt
	 * id=\"1\"><b>* abc</b></dt>" gives "abc".
	 */
	private static final String	DT_ID_REGEXP	= "<dt[^>]+>(<b>\\** *)?(.+?)(</b>)?</dt>";

	private static final Pattern	DT_ID	= Pattern.compile(DT_ID_REGEXP);

	private static final String	YKG_REGEXP	= "<ykg>(.*?)</ykg>";

	//優先 <ykg><b>･</b></ykg><a href="#3967" onClick="searchItem('3967', '');">プレファランス</a> 【女】
	//	＜プレプレザンタション＞
	private static final Pattern	YKG	= Pattern.compile(YKG_REGEXP);

	private static final String	YKG_BOLD_REGEXP	= "<b>･*(.*?)</b>";

	//<b>･</b>オゥ＝コマ
	private static final Pattern	YKG_BOLD	= Pattern.compile(YKG_BOLD_REGEXP);

	/**
	 * Joins the text of every bold run, with leading ･ removed, and prefixes it with "* ";
	 * "<b>･アン</b>" gives "* アン". If the joined text is empty, as in "<b>･</b>オゥ＝コマ", the whole ykg
	 * content is returned as the key.
	 */
	private static String getJPKey(String ykg) {
		Matcher m = YKG_BOLD.matcher(ykg);
		String key = "";
		while (m.find()) {
			key = key + m.group(1);
		}
		if (key.isEmpty()) {
			return ykg;
		} else {
			return "* " + key;
		}
	}

	private static final AppendLatinKeys	LATKEY	= new AppendLatinKeys();

	private static int nJPKey = 0;

	private static String fixJPKey(String line, String keyType) {
		Matcher m = DT_ID.matcher(line);
		String dt;
		if (m.find()) {
			dt = m.group(2);
		} else {
			dt = null;
		}

		StringBuffer sb = new StringBuffer();

		m = YKG.matcher(line);
		int k = 0;
		TreeSet<String> set = new TreeSet<String>();
		while (m.find()) {
			// Text between ykg elements is copied as is, and each element is replaced by its inner
			// content.
			if (k < m.start()) {
				sb.append(line.substring(k, m.start()));
			}
			String ykg = m.group(1);
			sb.append(ykg);
			String key = getJPKey(ykg);
			// Keys that contain a link are not collected; the TreeSet keeps the remaining keys
			// unique and sorted.
			if ((!key.isEmpty()) && !set.contains(key) && !key.contains("<a ")) {
				set.add(key);
			}
			k = m.end();
		}
		if (k < line.length()) {
			sb.append(line.substring(k));
		}

		String line2 = sb.toString();

		// Without a heading or any key, the line is returned with only its ykg tags removed.
		if (set.isEmpty() || (dt == null)) {
			return line2;
		}

		// The keys are inserted just before the first "<dd>"; if there is none, they are placed in
		// front of the whole line.
		k = line2.indexOf("<dd>");
		sb = new StringBuffer();
		if (k >= 0) {
			sb.append(line2.substring(0, k));
		}
		sb.append(LATKEY.makeKeys(dt, ZephyrUtil.makeKey(dt), keyType, set));
		// The counter is static and never reset, so it totals keys across every line of the run.
		nJPKey += set.size();
		if (k >= 0) {
			sb.append(line2.substring(k));
		} else {
			sb.append(line2);
		}

		return sb.toString();
	}

	/**
	 * "&amp;amp;" comes before "&amp;" so a doubly escaped ampersand becomes a single "&".
	 */
	private static final String[][]	REPLACES	= {
			{
					"&lt;", "<"
			}, {
					"&gt;", ">"
			}, {
					"&amp;amp;", "&"
			}, {
					"&amp;", "&"
			}, {
					"&hellip;", "･･･"
			}, {
					"&rarr;", "→"
			}, {
					"&larr;", "←"
			}, {
					"&hArr;", "⇔"
			}, {
					"&rArr;", "⇒"
			}, {
					"&dagger;", "†"
			}, {
					"&minus;", "-"
			}, {
					"&mdash;", "―"
			}, {
					"℃&deg;C", "℃"
			},
			{
					"</p><p><indent val=\"2\"><p>&nbsp;</p><p>", "</p><indent val=\"2\"><p><p>"
			}, {
					"<b>［用例］</b>", "［用例］"
			},
	};

	private static final String[][]	REG_REPLACES= {
			{
					"<p> +", "<p>"
			},
	};

	private static String sed(String line, String keyType) {
		line = ZephyrUtil.sed(line, REPLACES, REG_REPLACES);

		line = fixJPKey(line, keyType);
		return line;
	}

	private static void sed(String[] args) throws Exception {
		InputStream in = System.in;

		// Input is decoded as UTF-8 regardless of the platform default.
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String keyType;
		if (args.length > 0) {
			// An argument is translated by AppendLatinKeys.getKeyType; without one, the type "表記"
			// is used.
			keyType = AppendLatinKeys.getKeyType(args[0]);
		} else {
			keyType = "表記";
		}

		String line;
		while ((line = br.readLine()) != null) {
			line = sed(line, keyType);
			if (line != null) {
				System.out.println(line);
			}
		}
		if (nJPKey > 0) {
			System.err.println("append " + nJPKey + " extra Japanese " + keyType + " keys");
		}
	}

	public static void main(String[] args) {
		ZephyrUtil.setUTF8Ouput();

		try {
			sed(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
