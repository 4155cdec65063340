/*
 * Converts a dictionary dump text file into an HTML body printed to standard output, reading it as
 * Windows-31J and skipping its first two lines. A first pass, findRefs, collects every reference
 * target; a second pass sends each non-empty line through ep2html, which turns angle-bracket
 * control codes into HTML and decides whether the line gets an id. Converted lines are buffered
 * until one begins with "<dt"; the buffered entry is then passed through normalize and makeJpKeys
 * and printed. Instance state (closeTags, dtId, posSet and the counters) carries across lines, so
 * one instance serves one parse call. Warnings and totals go to standard error at the end.
 */
package zephyr.kenkyusha.readers3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class MakeBodyHtml {
	
	/**
	 * Maps full-width punctuation to ASCII for half-width mode. Entries that map a character to
	 * itself keep it unchanged instead of letting zen2han turn it into '#'.
	 */
	private static final HashMap<Character, Character> zenhanMap = new HashMap<Character, Character>();
	/**
	 * Static and sorted, so each unmappable character is reported once and in order at the end of
	 * parse.
	 */
	private static final TreeSet<Character> unknownHanSet = new TreeSet<Character>();
	
	private final R3Gaiji gaiji;
	private final ExtraKeys extraKeys;
	
	static {
		// 半角に変える
		zenhanMap.put('．', '.');
		zenhanMap.put('，', ',');
		zenhanMap.put('　', ' ');
		zenhanMap.put('（', '('); zenhanMap.put('）', ')');
		zenhanMap.put('［', '['); zenhanMap.put('］', ']');
		zenhanMap.put('！', '!'); zenhanMap.put('？', '?');
		zenhanMap.put('＋', '+'); zenhanMap.put('－', '-'); zenhanMap.put('＊','*'); zenhanMap.put('／', '/');
		zenhanMap.put('’', '\''); zenhanMap.put('：', ':');
		zenhanMap.put('；', ';');
		zenhanMap.put('＆', '&');
		zenhanMap.put('＾', '^'); zenhanMap.put('｜', '|');
		zenhanMap.put('＝', '=');
		zenhanMap.put('・', '·');
		
		// 全角のまま
        final String zenzen = "ー《》―〈〉◆°⇒´｀′″￠…一＜＞§¨×↑↓「」～‘￣]";
        for (int i = 0; i < zenzen.length(); i++) {
        	char c = zenzen.charAt(i);
        	zenhanMap.put(c, c);
        }
	}
	
	/**
	 * Full-width digits and letters are shifted by their offset from the range start, e.g. 'Ｃ' is
	 * two past 'Ａ' and becomes 'C'. Anything up to '~' passes through, then zenhanMap is tried,
	 * and anything left is recorded in unknownHanSet and replaced by '#'.
	 */
	private static char zen2han(char c) {
		if ('０' <= c && c <= '９') {
			return (char)('0' + (c - '０'));
		} else if ('Ａ' <= c && c <= 'Ｚ') {
			return (char)('A' + (c - 'Ａ'));
		} else if ('ａ' <= c && c <= 'ｚ') {
			return (char)('a' + (c - 'ａ'));
		} else if (c <= '~') {
			return c;
		}
		Character han = zenhanMap.get(c);
		if (null != han) {
			return han;
		}
		unknownHanSet.add(c);
		return '#';
	}
	
	/**
	 * Builds the gaiji lookup and the extra-key table from file names relative to the working
	 * directory.
	 */
	MakeBodyHtml() throws Exception {
		gaiji = new R3Gaiji("GaijiMap.xml");
		extraKeys = new ExtraKeys("extrakeys.txt");
	}

	// テキスト
	// <xxxx> → コントロールコード
	// [dddd:dddd] → 参照
	private static final String RET = System.getProperty("line.separator");

	/**
	 * Codes that ep2html's switch does not handle; a code absent here is dropped. The {a} and {/a}
	 * placeholders are turned into links by normalize when a [block:offset] reference follows
	 * them.
	 */
	private static final HashMap<String, String> eb2htmlMap = new HashMap<String, String>();
	static {
		eb2htmlMap.put("1F42", "{a}"); eb2htmlMap.put("1F62", "{/a}");
		eb2htmlMap.put("1F06", "<sub>"); eb2htmlMap.put("1F07", "</sub>");
		eb2htmlMap.put("1F0E", "<sup>"); eb2htmlMap.put("1F0F", "</sup>");
	}
	
	/**
	 * Pending closing tags, newest first, so 1FE1 closes them in reverse order of opening. The
	 * list outlives a single line, so a tag opened on one line can be closed on a later one.
	 */
	private final LinkedList<String> closeTags = new LinkedList<String>();
	/**
	 * Position of the latest heading; parse reads it before calling ep2html so a finished entry
	 * keeps its own id.
	 */
	private String dtId = "";
	/**
	 * Positions actually written as ids, compared with the collected refs at the end of parse.
	 */
	private final HashSet<String> posSet = new HashSet<String>();
	private static final String EP_DT_START = "<1F09><0001><1F41><0160>";
	private static final String EP_ANKER = "<1F09><9999>";
	/**
	 * Width of one "<xxxx>" tag, 6; the scanner advances by multiples of it.
	 */
	private static final int EPTAG_LEN = "<xxxx>".length();
	public static final String SUBKEY = "<subkey/>";
	
	public static final String JP = "";
	
	public static final String EXMP_EN = "<exmp/>";
	public static final String EXMP_JP = "<exmpjp/>";
	public static final String IDIOM_EN = "<idiom/>";
	public static final String IDIOM_JP = "<idiomjp/>";
	
	private int nExample = 0;
	private int nIdiom = 0;
	
	/**
	 * Each line starts with "[block:offset]", whose spaces become zeros before splitting. Returns
	 * the line's HTML, or an empty string for an unreferenced line starting with the 9999 anchor,
	 * which parse then skips.
	 */
	private String ep2html(String line, HashSet<String> refs) {
		StringBuilder sb = new StringBuilder();
		boolean bZenkaku = true;
		int i = line.indexOf(']');
		String[] v = line.substring(1, i).replace(" ", "0").split(":");
		// An offset of 800 rolls over to offset 000 of the next block, e.g. "0012:800" becomes
		// "13" + "000" = "13000". %X also drops leading zeros of every block, matching the
		// zero-stripped keys that findRefs builds.
		if (v[1].equals("800")) {
			v[0] = String.format("%X", Integer.parseInt(v[0], 16) + 1);
			v[1] = "000";
		}
		String pos = String.format("%X", Integer.parseInt(v[0], 16)) + v[1];
		boolean isRefered = refs.contains(pos);
		i++;
		
		final String linebody = line.substring(i);
		if (!isRefered && linebody.startsWith(EP_ANKER)) {
			return "";
		}
		
		boolean inDT = false;
		String brp;
		// Paragraph break inserted by several 1F09 codes; on a referenced line it carries the id
		// so links can land on it.
		if (isRefered) {
			brp = "</p>" + RET + "<p id=\"" + pos + "\">";
			posSet.add(pos);
		} else {
			brp = "</p>" + RET + "<p>";
		}
		// Tags are consumed by their width; other characters are copied, converted by zen2han
		// while half-width mode is on.
		while (i < line.length()) {
			char c = line.charAt(i);
			if (c == '<') {
				String code = line.substring(i + 1, i + 5);
				switch (code) {
				case "1F05":// 全角開始
					bZenkaku = true;
					i += EPTAG_LEN;
					break;
				case "1F04":// 半角開始
					bZenkaku = false;
					i += EPTAG_LEN;
					break;
				case "1F09":
					// 新しい見出し
					{
						final String codeX = line.substring(i);
						// A heading needs the whole four-tag sequence; a mismatch falls through to
						// the second-code lookup below.
						if (codeX.startsWith(EP_DT_START)) {
							if (!closeTags.isEmpty()) {
								System.err.println("missing closeTags before " + pos);
							}
							if (isRefered) {
								sb.append("<dt id=\"" + pos + "\">");
								isRefered = false;
							} else {
								sb.append("<dt>");
							}
							dtId = pos;
							inDT = true;
							i += EP_DT_START.length();
							break;
						}
						// The four digits of the second tag, skipping "<1F09><"; both tags are
						// consumed after the switch. Codes in the first group emit nothing, and an
						// unlisted code is reported but also emits nothing.
						final String code2 = line.substring(i + 7, i + 11);
						switch (code2) {
						case "0002":
						case "0010":
						case "0013":
						case "0014":
						case "0015":
						case "0018":
						case "0019":
						case "0023":
						case "0025":
						case "0033":
						case "0034":
						case "0035":
						case "0040":
						case "0100":
						case "0105":
						case "0109":
						case "0113":
						case "0115":
						case "0117":
						case "0119":
						case "0120":
						case "0127":
						case "0129":
						case "9999": // 何も出力しない
							break;
						case "0003":
						case "0004":
						case "0020":
						case "0024":
						case "0030":
						case "0103":
						case "0104":
							sb.append(brp);
							break;
						case "0005":
							sb.append(brp + "　");
							break;
						case "0008":
						case "0028":
						case "0038":
							sb.append(brp + "　- " + EXMP_EN);
							// Counts example markers for the summary printed by parse.
							nExample++;
							break;
						case "0009":
						case "0029":
						case "0039":
							sb.append("　" + EXMP_JP);
							break;
						case "0101":
							sb.append(brp + SUBKEY);
							break;
						case "0106":
							sb.append(brp + IDIOM_EN);
							nIdiom++;
							break;
						case "0107":
							sb.append(brp + "　" + IDIOM_JP);
							break;
						default:
							System.err.println("Unknown 1F09 " + code2);
							break;
						}
						i += 2 * EPTAG_LEN;
					}
					break;
				case "1F61":
					// 見出し語の終了
					if (inDT) {
						sb.append("</dt><dd><p>");
						inDT = false;
					}
					i += EPTAG_LEN;
					break;
				case "1FE0":
					{
						final String code2 = line.substring(i + 7, i + 11);
						switch (code2) {
						case "0000":
						case "0003": // bold
							if (!inDT) { // 見出し語の中では太字にしない
								sb.append("<b>");
								closeTags.addFirst("</b>");
							}
							break;
						case "0001": // i
							sb.append("<i>");
							closeTags.addFirst("</i>");
							break;
						default:
						}
					}
					i += 2 * EPTAG_LEN;
					break;
				// Closes every pending tag at once and empties the list.
				case "1FE1":
					for (String closeTag : closeTags) {
						sb.append(closeTag);
					}
					closeTags.clear();
					i += EPTAG_LEN;
					break;
				case "1F4A": // 音声
					// Only a label is written; three tags and then two ']'-terminated bracket
					// groups are skipped.
					sb.append("　音声");
					i += 3 * EPTAG_LEN;
					i = line.indexOf(']', i);
					i = line.indexOf(']', i + 1) + 1;
					break;
				default:
					// Plain string comparison of four hex digits, so codes from A121 to FE7E go to
					// the gaiji lookup.
					if (code.compareTo("A121") >= 0 && code.compareTo("FE7E") <= 0) {
						sb.append(gaiji.gaiji(code));
					} else {
						String tag = eb2htmlMap.get(code);
						if (null != tag) {
							sb.append(tag);
						}
					}
					i += EPTAG_LEN;
					break;
				}
				// Skips the character copy below, since the tag was already consumed.
				continue;
			}
			if (bZenkaku) {
				sb.append(c);
			} else {
				sb.append(zen2han(c));
			}
			i++;
		}
		String l = sb.toString();
		// A heading with no 1F61 on the same line is still closed, so the next line continues
		// inside the dd paragraph.
		if (inDT) {
			l = l + "</dt><dd><p>";
		}
		return l;
	}
	
	/**
	 * Keeps the block without leading zeros and the offset minus one leading zero, e.g.
	 * "<1F62>[0012:0340]" gives "12" + "340" = "12340".
	 */
	private static final Pattern EP_REF = Pattern.compile("<1F62>\\[0*([0-9A-F]+):0([0-9A-F]+)\\]");
	
	/**
	 * Skips the same two header lines and applies the same ZephyrUtil.foldRef800 step as parse, so
	 * its keys line up with the positions that ep2html builds.
	 */
	private HashSet<String> findRefs(String filename) throws Exception {
		HashSet<String> refs = new HashSet<String>();
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
		// 先頭の2行を読み飛ばす
		br.readLine();
		br.readLine();
		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = EP_REF.matcher(ZephyrUtil.foldRef800(line));
			while (m.find()) {
				refs.add(m.group(1) + m.group(2));
			}
		}
		br.close();
		System.err.println("found " + refs.size() + " unique refs");
		return refs;
	}
	
	private static final Pattern SMCE_S = Pattern.compile("ＳＭＣ：Ｅ([^\\[\\]]+?)ＳＭＣ：Ｓ");
	// ＳＭＣ：Ｅ～ＳＭＣ：Ｓ で囲まれた部分を大文字にする
	private String fixSMCES(String dd) {
		StringBuilder sb = new StringBuilder();
		int idx = 0;
		Matcher m = SMCE_S.matcher(dd);
		while (m.find()) {
			if (idx < m.start()) {
				sb.append(dd.substring(idx, m.start()));
			}
			sb.append(m.group(1).toUpperCase());
			idx = m.end();
		}
		if (idx < dd.length()) {
			sb.append(dd.substring(idx));
		}
		return sb.toString();
	}
	
	private static final Pattern SUBSECTION = Pattern.compile("<p>(►(<i>[^<]+?</i>(, <i>[^<]+?</i>)*))");
	
	private String normalize(String dd, String dtId) {
		dd = dd.replaceAll("(<p[^>]*>)[　 ]*(\\(<b>[0-9]+</b>\\))", "$1　$2");
		dd = dd.replace("►", "</p><p>►");
		dd = dd.replaceAll("([^ 　])◆", "$1　◆");
		dd = dd.replaceAll("(<p[^>]*>　*<i>[a-z]+</i>(, *<i>[a-z]+</i>)*) *", "$1　");
		dd = fixSMCES(dd);
		// Uses the same key form as EP_REF, so "{a}word{/a}[0012:0340]" becomes a link to
		// "#12340", matching the ids that ep2html writes.
		dd = dd.replaceAll("\\{a\\}([^\\{\\}]+?)\\{/a\\}\\[0*([0-9A-F]+):0([0-9A-F]+)\\]", "<a href=\"#$2$3\">$1</a>");
		// CLEANUP
		dd = dd.replaceAll("[　 ]+</p>", "</p>");
		// Removes the empty paragraphs left by the cleanup above.
		dd = dd.replaceAll("<p[^>]*></p>", "");
		dd = dd.replace("<p><jp/></p><p>", "<p><jp/>");
		
		// make TOC
		if (dd.length() > 1000) {
			int brIdx = 0;
			Matcher m = SUBSECTION.matcher(dd);
			StringBuilder dd2 = null;
			StringBuilder subToc = null;
			int idx = 0;
			int subIdx = 0;
			while (m.find()) {
				if (null == subToc) {
					dd2 = new StringBuilder();
					subToc = new StringBuilder();
				}
				if (idx < m.start()) {
					dd2.append(dd.substring(idx, m.start()));
				}
				subIdx++;
				String subId = dtId + "." + subIdx;
				if (dd2.length() - brIdx > 50) {
					dd2.append("<br><br>");
					brIdx = dd2.length();
				}
				dd2.append("<p id=\"");
				dd2.append(subId);
				dd2.append("\">");
				dd2.append(m.group(1));
				
				if (subIdx >= 2) {
					subToc.append("　");
				}
				subToc.append("→<a href=\"#");
				subToc.append(subId);
				subToc.append("\">");
				subToc.append(m.group(2));
				subToc.append("</a>");
				
				idx = m.end();
			}
			if (null != dd2 && subIdx >= 2) {
				if (idx < dd.length()) {
					dd2.append(dd.substring(idx));
				}
				dd = dd2.toString();
				
				// トップに目次。
				idx = dd.indexOf("<dd>") + "<dd>".length();
				dd = dd.substring(0, idx) + "<p>" + subToc.toString().trim() + "</p>" + RET + dd.substring(idx).trim();
			}
		}
		
		return dd;
	}
	
	/**
	 * Each key becomes a key element whose title is the key followed by the heading in ＜＞.
	 */
	private String makeKeyList(String dt, Collection<String> keys) {
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			sb.append("<key title=\"");
			sb.append(key);
			sb.append(" ＜");
			sb.append(dt);
			sb.append("＞\">");
			sb.append(key);
			sb.append("</key>");
		}
		return sb.toString();
	}
	
	private int nEnPostKey = 0;
	private static final Pattern EN_POST = Pattern.compile("<subkey/>(.+)</p>");
	private final LinkedList<String> invalidEnKeys = new LinkedList<String>();
	
	/**
	 * Builds keys from the <subkey/> paragraphs; dt2 is the heading without <sup> parts and 《》
	 * notes.
	 */
	private String makeEnKeys(String dt, String dd) {
		// 1. make full key list, if any
		Matcher m = EN_POST.matcher(dd);
		LinkedList<String> keys = null;
		String dt2 = null;
		while (m.find()) {
			if (null == keys) {
				keys = new LinkedList<String>();
				dt2 = dt.replaceAll("<sup>.+?</sup>", "");
				dt2 = dt2.replaceAll("《.+?》", "");
			}
			String line = m.group(1);
			// cleanUp
			line = line.replace("-<b>", "-").replace("<b>", "");
			int k = line.lastIndexOf("</b>");
			// Drops everything after the last bold close, but only when that close is not at the
			// very start.
			if (k > 0) {
				line = line.substring(0, k);
			}
			line = line.replace("</b>", "");
			line = line.replaceAll("<a[^>]*>", "").replace("</a>", "");
			// break
			for (String word : line.split(", ")) {
				if (word.startsWith("-")) {
					word = word.substring(1);
					// dt2の最後の接頭辞部分で-に対応するものを置き換える。
					int idx = dt2.lastIndexOf('·');
					if (idx < 0) {
						idx = dt2.lastIndexOf('-');
					}
					if (idx < 0) {
						if (dt2.endsWith("y") && word.startsWith("i·n")) {
							keys.add(dt2.substring(0, dt2.length() - 1) + word);
						} else if (dt2.endsWith("ism") && word.endsWith("ist")) {
							keys.add(dt2.substring(0, dt2.length() - 3) + word);
						} else {
							String[] exKeys = extraKeys.keys(dt2, word);
							if (null != exKeys) {
								for (String ek : exKeys) {
									keys.add(ek);
								}
							} else {
								invalidEnKeys.add(dt2 + "###" + word);
							}
						}
						continue;
					} else {
						keys.add(dt2.substring(0, idx) + word);					
					}
				} else if (word.startsWith("～") && word.length() > 1) {
					keys.add(dt2 + word.substring(1));
				} else if (!word.contains("～")) {
					keys.add(word);
				}
			}
		}
		if (null == keys || keys.isEmpty()) {
			return null;
		}
		nEnPostKey += keys.size();
		return makeKeyList(dt,  keys);
	}
	
	private int nJpKey = 0;
	private static final Pattern JP_PART = Pattern.compile("(.+?)</p>");
	private static final Pattern DT_DD = Pattern.compile("(<dt[^>]*>(.+?)</dt>)");
	
	/**
	 * Removes single bracketed characters, everything after ★, link tags and bold or italic runs,
	 * then splits on separators; the TreeSet sorts the words and drops duplicates.
	 */
	private String makeJpKeys(String dt, String dd) {
		final TreeSet<String> set = new TreeSet<String>();
		
		// 2. add jp words mentioned in dd
		Matcher m = JP_PART.matcher(dd);
		while (m.find()) {
			String jpPart = m.group(1);
			// cleanUp
			jpPart = jpPart.replaceAll("[《〘].[》〙]", "");
			jpPart = jpPart.replaceAll("★.+", "");
			jpPart = jpPart.replaceAll("<a[^>]+>", "").replaceAll("</a>", "");
			jpPart = jpPart.replaceAll("<[ib]>.+?</[ib]>", "");
			// break
			for (String word : jpPart.split("[\ue240 ·\\.,;\\[\\]\\(\\)〈〉《》〘〙…]+")) {
				if (word.length() > 0) {
					set.add(word);
				}
			}
		}
		if (set.isEmpty()) {
			return null;
		}
		nJpKey +=  set.size();
		return makeKeyList(dt, set);
	}

	/**
	 * Inserts English keys right after the first dt element; without a dt or without keys, the
	 * entry is returned unchanged.
	 */
	private String makeJpKeys(String dtdd) {
		final Matcher m = DT_DD.matcher(dtdd);
		if (!m.find()) {
			return dtdd;
		}
		
		final String dt = m.group(2);
		final String dd = dtdd.substring(m.end());
		String enKeys = makeEnKeys(dt, dd);
		if (null == enKeys) {
			return dtdd;
		}
		return m.group(1) + enKeys + dd;
	}
	
	private void parse(String filename) throws Exception {
		HashSet<String> refs = findRefs(filename);
		
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
		// 先頭の2行を読み飛ばす
		br.readLine();
		br.readLine();
		
		StringBuilder sb = null;
		String line;
		System.out.println("<html><body>");
		int nEntry = 0;
		while ((line = br.readLine()) != null) {
			// Lines are trimmed before ZephyrUtil.foldRef800, so a line holding only spaces is
			// skipped.
			line = ZephyrUtil.foldRef800(line.trim());
			if (line.isEmpty()) {
				continue;
			}
			// ep2html moves dtId on to a new heading, so the entry in sb keeps the id from before.
			String entryDtId = dtId;
			String html = ep2html(line, refs);
			if (html.isEmpty()) {
				continue;
			}
			// The first kept line opens the buffer; each later line starting with "<dt" flushes
			// the buffered entry before being appended.
			if (null == sb) {
				sb = new StringBuilder();
			} else if (html.startsWith("<dt") && null != sb) {
				// dt edge
				String out = makeJpKeys(normalize(sb.toString(), entryDtId) + "</p></dd>");
				System.out.println(out);
				sb = new StringBuilder();
				
				nEntry++;
				// Prints a dot every 1000 entries and the ten-thousands count every 10000.
				if (nEntry % 1000 == 0) {
					if (nEntry % 10000 == 0) {
						System.err.print(nEntry / 10000);
					} else {
						System.err.print(".");
					}
				}
			}
			sb.append(html);
		}
		br.close();
		
		if (null != sb) {
			// The last entry has no following heading, so it is flushed here with the current
			// dtId.
			System.out.println(makeJpKeys(normalize(sb.toString(), dtId) + "</p></dd>"));
		}
		
		System.out.println("</body></html>");
		
		System.err.println();
		if (!unknownHanSet.isEmpty()) {
			System.err.println("WARN: Unknown Hankaku characters");
			System.err.println(unknownHanSet.toString());
		}
		// Lists referenced positions that no line ever wrote as an id.
		TreeSet<String> unknownPosSet = new TreeSet<String>();
		for (String refPos : refs) {
			if (!posSet.contains(refPos)) {
				unknownPosSet.add(refPos);
			}
		}
		if (!unknownPosSet.isEmpty()) {
			System.err.println("WARN: Unknown Pos: " + unknownPosSet.size());
			System.err.println(unknownPosSet.toString());
		}
		
		System.err.println(nEntry + " entries");
		System.err.println("append " + this.nEnPostKey + " English extra keys");
		System.err.println(this.nIdiom + " idioms, " + this.nExample + " example sentenses");
		if (!invalidEnKeys.isEmpty()) {
			for (String l : invalidEnKeys) {
				System.err.println(l);
			}
		}
	}
	
	/**
	 * Needs the input file path as the first argument; errors during parsing are printed rather
	 * than rethrown.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			ZephyrUtil.setUTF8Ouput();
			MakeBodyHtml app = new MakeBodyHtml();
			try {
				app.parse(args[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("Usage: java MakeBodyHtml SOME_DIR/readers3.txt");
		}
	}

}
