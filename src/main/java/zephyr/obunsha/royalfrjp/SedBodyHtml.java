/*
 * Filters UTF-8 dictionary body HTML from standard input to standard output, one line at a time.
 * Each line first gets the literal and regex replacements, then its jump tags become anchors, then
 * Japanese keys taken from its yakugo elements are inserted after the headword. The static counter
 * nJPKey accumulates across all lines and is reported once at the end.
 */
package zephyr.obunsha.royalfrjp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.AppendJPKeys;
import zephyr.util.AppendLatinKeys;
import zephyr.util.ZephyrUtil;

public class SedBodyHtml {

	/**
	 * Keep "&amp;amp;" ahead of "&amp;": replacing "&amp;" first would turn "&amp;amp;" into
	 * "&amp;" rather than "&".
	 */
	private static final String REPLACES[][] = {
		{"&lt;", "<"},
		{"&gt;", ">"},
		
		{"&amp;amp;", "&"},
		{"&amp;", "&"},
		{"<b>\uff3b\u7528\u4f8b\uff3d</b>", "\uff3b\u7528\u4f8b\uff3d"},
		{"((", "\u300a"},
		{"))", "\u300b"},
		{"&hellip;", "..."},
		{"&rarr;", "\u2192"},
		{"&larr;", "\u2190"},
		{"&hArr;", "\u21d4"},
		{"&rArr;", "\u21d2"},
		{"&dagger;", "\u2020"},
		{"&minus;", "-"},
		{"&mdash;", "\u2015"},
		{"\u2103&deg;C", "\u2103"},
		{"&radic;", "\u221a"},
	};

	/**
	 * The first pattern's backreference needs the dd text to begin with the exact dt text: <dt
	 * id="a">chat</dt><dd><p> chat le becomes <dt id="a">chat</dt><dd><p>le, with the spaces on
	 * both sides consumed.
	 */
	private static final String REG_REPLACES[][] =  {
		{"(<dt[^>]+>)(.+?)</dt><dd><p> *\\2 *", "$1$2</dt><dd><p>"},	//drop the headword repeated at the start of <dd>
		{"<p> +", "<p>"},
		{" +</p>", "</p>"},
	};

	private static final String JUMP_REGEXP = "<jump onClick=\"(.+?)\">(.+?)</jump>";
	private static final Pattern JUMP = Pattern.compile(JUMP_REGEXP);
	
	private static final String WORDJUMP_REGEXP = "jump\\('([^']+)','[^']*'\\)";
	private static final Pattern WORDJUMP = Pattern.compile(WORDJUMP_REGEXP);
	
	/**
	 * For openNewWin('../../zu/fig1.pdf','ZUHAN'), group 2 is fig1 (the name without directory or
	 * .pdf) and group 3 is ZUHAN.
	 */
	private static final String PDFJUMP_REGEXP = "openNewWin\\('[\\./]+/([^/]+/(.+?)\\.pdf)','(.+?)'\\)";
	private static final Pattern PDFJUMP = Pattern.compile(PDFJUMP_REGEXP);
	
	//converts <jump> tags into anchors; ZUHAN figures are appended as images before </dd>
	private static String fixJump(final String line) {
		Matcher m = JUMP.matcher(line);
		int k = 0;
		StringBuffer sb = new StringBuffer();
		StringBuffer imgSb = new StringBuffer();
		while(m.find()) {
			if(k < m.start()) sb.append(line.substring(k, m.start()));
			String onClick = m.group(1);
			String text = m.group(2);
			// A word jump links to the in-page id given as the first argument of jump(); if that
			// argument can't be parsed, only an error line is written for the tag.
			if(onClick.startsWith("jump")) {
				Matcher m2 = WORDJUMP.matcher(onClick);
				if(m2.find()) {
					sb.append("<a href=\"#").append(m2.group(1)).append("\">").append(text).append("</a>");
				} else {
					System.err.println("INVALID JUMP1: "+onClick);
				}
			} else {
				Matcher m2 = PDFJUMP.matcher(onClick);
				if(m2.find()) {
					String file = m2.group(2);
					String type = m2.group(3);
					// A ZUHAN figure becomes a bracketed anchor to the id that the collected image
					// paragraph will carry; other PDF types keep only the link text.
					if(type.equals("ZUHAN")) {
						sb.append("\u3010<a href=\"#").append(file).append("\">").append(text).append("</a>\u3011");
						imgSb.append("<p id=\"").append(file).append("\"><img src=\"jpg/")
							.append(file).append(".jpg\"/></p>");
					} else {
						sb.append(m.group(2));
					}
				}
			}
			k = m.end();
		}
		if(k < line.length()) {
			if(imgSb.length() > 0) {
				// Images go right before the last </dd>; a line without one, or with it at index
				// 0, is returned exactly as read, jump tags included.
				int ddEnd = line.lastIndexOf("</dd>");
				if(ddEnd <= 0) {
					System.err.println("INVALID LINE without </dd>");
					return line;
				}
				sb.append(line.substring(k, ddEnd));
				sb.append(imgSb);
				sb.append("</dd>");
			} else {
				sb.append(line.substring(k));
			}
		}
		return sb.toString();
	}

	private static final String YAKUGO_REGEXP = "<yakugo>(.+?)</yakugo>";
	private static final Pattern YAKUGO = Pattern.compile(YAKUGO_REGEXP);

	private static final AppendLatinKeys LATKEY = new AppendLatinKeys();

	private static int nJPKey = 0;
	
	private static final String DT_DD_REGEXP = "<dt[^>]+>(.+?)</dt>(.*)";
	private static final Pattern DT_DD = Pattern.compile(DT_DD_REGEXP);

	/**
	 * Keys are group 2 of every JPWORD match inside every yakugo element, deduplicated and sorted
	 * by the TreeSet; the headword's own key comes from the first JPWORD match in dt, or is null
	 * if there is none.
	 */
	private static String makeJPKeys(final String dt, final String dd, final String type) {
		Matcher m = YAKUGO.matcher(dd);
		TreeSet<String> keySet = new TreeSet<String>();
		while(m.find()) {
			Matcher m2 = AppendJPKeys.JPWORD.matcher(m.group(1));
			while(m2.find()) {
				keySet.add(m2.group(2));
			}
		}
		if(keySet.isEmpty()) return "";
		nJPKey += keySet.size();
		
		Matcher m3 = AppendJPKeys.JPWORD.matcher(dt);
		final String dtKey = m3.find() ? ZephyrUtil.makeKey(m3.group(2)) : null;

		return LATKEY.makeKeys(dt, dtKey, type, keySet);
	}
	
	//inserts Japanese keys taken from <yakugo> at the start of <dd> and strips the <yakugo> tags
	private static String appendJPKeys(final String line, final String type) {
		Matcher m = DT_DD.matcher(line);
		if(!m.find()) return line;
		String dt = m.group(1);
		String dd = m.group(2);
		String jpKey = makeJPKeys(dt, dd, type);
		dd = dd.replace("<yakugo>", "");
		dd = dd.replace("</yakugo>", "");
		// Keys are spliced directly after </dt>, in front of the rest of the line; lines without a
		// dt element pass through untouched.
		return line.substring(0, m.start(2)) + jpKey + dd;
	}
	
	private static String sed(String line) {
		line = ZephyrUtil.sed(line, REPLACES, REG_REPLACES);
		// Runs after the replacements, so jump tags that only appear once &lt; and &gt; are
		// decoded are also matched.
		line = fixJump(line);
		return line;
	}
	
	private static void sed(String[] args) throws Exception {
		InputStream in = System.in;
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		
		String keyType = "\u8868\u8a18";
		// Only the last argument's key type is kept.
		for(String arg : args) {
			keyType = AppendLatinKeys.getKeyType(arg);
		}
		String line;
		while((line = br.readLine()) != null) {
			line = sed(line);

			// Runs after sed so the dt/dd pattern sees decoded lines with jumps already converted.
			line = appendJPKeys(line, keyType);
			System.out.println(line);
		}
		if(nJPKey > 0) {
			System.err.println("append "+nJPKey+" extra Japanese "+keyType+" keys");
		}
	}
	
	public static void main(String[] args) {
		try {
			ZephyrUtil.setUTF8Ouput();
			sed(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
