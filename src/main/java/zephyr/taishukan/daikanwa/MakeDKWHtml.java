/*
 * Reads a file of numbered character entries, plus side files for radical kana, stroke counts and
 * readings, and prints one HTML document to standard output. Warnings go to standard error, and a
 * few fatal cases stop the process. main fills the lookup maps first. load then turns each entry
 * line into a DKWEntry and registers it in dkwMap, uni2dkwMap and its radical's BushGroup. Dash
 * pages are applied only after the whole entry file is read. The output methods then walk those
 * shared maps in order: the stroke-count index, then the radical sections with one dt/dd per
 * entry, then the reading index.
 */
package zephyr.taishukan.daikanwa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.MultiHashMap;
import zephyr.util.MultiLinkedHashMap;
import zephyr.util.MultiTreeMap;
import zephyr.util.ZephyrUtil;

public class MakeDKWHtml {
	/**
	 * Maps each "U+" token, exactly as written in the entry file, to every entry number that lists
	 * it. Lookups format codes as "U+%05X", so they match only tokens written with five hex
	 * digits.
	 */
	private final MultiHashMap<String,String> uni2dkwMap = new MultiHashMap<String,String>();
	/**
	 * Entry number to parsed entry. A repeated number replaces the earlier entry here.
	 */
	private final HashMap<String,DKWEntry> dkwMap = new HashMap<String,DKWEntry>();

	// 巻ごとのページオフセット（PAGE_OFFSET[k] + 1 = 第k巻の最初のページ）
	static final int[] PAGE_OFFSET = {
		/* 0 */ -1, // dummy
		/* 1 */ 0,
		/* 2 */ 1082,
		/* 3 */ 2274, // 差は1192
		/* 4 */ 3402, // 差は1128
		/* 5 */ 4638, // 1236
		/* 6 */ 5712, // 1074
		/* 7 */ 6908, // 1196
		/* 8 */ 8136, // 1228
		/* 9 */ 9354, // 1218
		/* 10 */ 10442, // 1088
		/* 11 */ 11542, // 1100
		/* 12 */ 12596, // 1054
	};
	/**
	 * Highest valid running page number; fullpage2volpage only warns above it and still maps the
	 * page to volume 12.
	 */
	private static final int LAST_PAGE_VOL12 = 13757;

	/**
	 * One parsed line of the entry file: number, radical number, strokes within the radical, page,
	 * UCS codes, and optional duplicate, related, variant, note and IDS fields.
	 */
	class DKWEntry {
		final String no;
		String page;
		final int bushuNo;
		final int bushuKaku;
		final LinkedList<String> ucsList = new LinkedList<String>();
		String duplicateNo = "";
		String ids = ""; // IDS文字列
		String relNo = ""; // #あり
		final LinkedList<String> otherUcsList = new LinkedList<String>(); // #あり
		final LinkedList<String> otherInfo = new LinkedList<String>();

		/**
		 * Tokens must be separated by single spaces, and fewer than four tokens ends the process.
		 * Example: "DS012" strips to "12", while "DS0" strips to the empty string and gives 0,
		 * which marks the radical's own head entry.
		 */
		DKWEntry(final String line) {
			String[] es = line.trim().split(" ");
			if (es.length < 4) {
				System.err.println("*** " + line);
				System.exit(1);
			}
			this.no = es[0];
			this.bushuNo = Integer.parseInt(es[1].replaceFirst("DR0*", ""));
			String s = es[2].replaceFirst("DS0*", "");
			if (s.isEmpty()) {
				this.bushuKaku = 0;
			} else if (s.equals("??")) {
				this.bushuKaku = UNKNOWN_BUSHUKAKU;
			} else {
				this.bushuKaku = Integer.parseInt(s);
			}
			page = es[3];
			int i = 4;
			// The leading run of "U+" tokens is registered in the outer uni2dkwMap as a side
			// effect of construction. Each token is also stored without the prefix or leading
			// zeros, so "U+04E00" becomes "4E00".
			for ( ; i < es.length && es[i].startsWith("U+"); i++) {
				uni2dkwMap.put(es[i], no);
				ucsList.add(es[i].replaceFirst("U\\+0*", ""));
			}
			if (i == es.length) return;
			// At most one "D" token right after the codes is taken as the duplicate number. A
			// later "D" token, with or without the "#" marker, goes to relNo instead.
			if (es[i].startsWith("D")) {
				this.duplicateNo = es[i];
				i++;
			}
			if (i == es.length) return;
			if (es[i].equals("#")) {
				i++;
			}
			if (i == es.length) return;
			// In the remaining tokens, the last "D" token wins as relNo and the last unrecognised
			// token wins as the IDS string. Tokens starting with one of the listed keywords are
			// kept in order as notes.
			for (;i < es.length; i++) {
				if (es[i].startsWith("D")) {
					this.relNo = es[i];
				} else if (es[i].startsWith("U+")) {
					otherUcsList.add(es[i].replaceFirst("U\\+0*", ""));
				} else if (es[i].startsWith("missing") ||
					es[i].startsWith("removed") ||
					es[i].startsWith("moved") ||
					es[i].startsWith("changed") ||
					es[i].startsWith("added") ||
					es[i].startsWith("replaced")) {
					otherInfo.add(es[i]);
				} else {
					this.ids = es[i];
				}
			}
		}
		boolean isBushu() {
			if (this.bushuKaku == 0) return true; else return false;
		}
	}

	/**
	 * Looks for "<no>.bmp" under "s" relative to the working directory and returns null when the
	 * file is absent.
	 */
	private static File hasDkwImage(final String no) {
		File f = new File("s", no + ".bmp");
		if (f.exists()) return f;
		return null;
	}
	String dkwImage(final String no) {
		File f = hasDkwImage(no);
		if (f != null) {
			return "<img src=\"s/" + f.getName() + "\"/>";
		}
		return null;
	}

	/**
	 * Groups one radical's entries by stroke count within the radical. The sorted keys put 0, the
	 * head entry, first and UNKNOWN_BUSHUKAKU last.
	 */
	static class BushGroup {
		final MultiTreeMap<Integer,DKWEntry> kanjiList = new MultiTreeMap<Integer,DKWEntry>();
		/**
		 * Relies on an entry with bushuKaku 0 having been added to this group.
		 */
		DKWEntry bushu() { return kanjiList.getList(0).getFirst(); }
		void add(final DKWEntry entry) { kanjiList.put(entry.bushuKaku, entry); }
	}

	/**
	 * Sentinel stroke values, larger than any real count so they sort after all numbered buckets.
	 */
	private static final int UNKNOWN_BUSHUKAKU = 100000;
	private static final int UNKNOWN_SOUKAKU = 200000;

	/**
	 * Example: "D01450.0" becomes "1450", and "DH0012.1" becomes "H12.1". The ".0" replacement
	 * removes every occurrence, not just a suffix.
	 */
	private String shortenDNo(final String no) {
		if (no.length() > 0) {
			return no.replaceFirst("D0*", "").replaceFirst("H0*", "H").replace(".0", "");
		}
		return no;
	}

	/**
	 * Parses each hex string. Unparsable strings are printed and skipped, so the result can be
	 * shorter than the input.
	 */
	private LinkedList<Integer> ucss2codes(final LinkedList<String> ucsList) {
		LinkedList<Integer> codes = new LinkedList<Integer>();
		for (String ucs: ucsList) {
			try {
				codes.add(Integer.parseInt(ucs, 16));
			} catch (NumberFormatException e) {
				System.err.println(ucs);
			}
		}
		return codes;
	}

	/**
	 * An empty list gives "[不明]", but a list whose codes all fail to parse gives an empty string.
	 * A JIS-encodable code is written as the character itself unless withImgAlways is set. Other
	 * codes use the "i/%05X.bmp" image when it exists, or "[画像なし]" when it does not. With
	 * withUnicode, "U+%05X" and any stroke count from uni2kakuMap are appended; 0x4E00 gives
	 * "U+04E00", the same five-digit key form loadStrokes stores.
	 */
	private String ucss2txt(final LinkedList<String> ucsList, final boolean withUnicode, final boolean forDT, final boolean withImgAlways) {
		if (ucsList.size() == 0) {
			return "[不明]";
		}
		StringBuilder sb = new StringBuilder();
		for (int code: ucss2codes(ucsList)) {
			if (sb.length() > 0) sb.append(" / ");
			if (forDT) sb.append("【<b>");
			boolean isJIS = ZephyrUtil.isValidJISCode(code);
			if (isJIS && ! withImgAlways) {
				sb.append(Character.toChars(code));
			} else {
				File f = new File("i", String.format("%05X.bmp", code));
				if (f.exists()) {
					sb.append("<img src=\"i/");
					sb.append(f.getName());
					sb.append("\"/>");
				} else {
					sb.append("[画像なし]");
				}
				if (isJIS && withImgAlways) { // 画像に加えてJIS文字も併記
					sb.append("(");
					sb.append(Character.toChars(code));
					sb.append(")");
				}
			}
			if (forDT) sb.append("</b>】");
			if (withUnicode) {
				String uni = String.format("U+%05X", code);
				sb.append(" ");
				sb.append(uni);
				String stroke = uni2kakuMap.get(uni);
				if (stroke != null) {
					sb.append("(");
					sb.append(stroke);
					sb.append("画)");
				}
			}
		}
		return sb.toString();
	}
	private String ucss2txt(final LinkedList<String> ucsList, final boolean withUnicode) {
		return ucss2txt(ucsList, withUnicode, false, false);
	}
	private String ucss2txt(final LinkedList<String> ucsList) {
		return ucss2txt(ucsList, true, false, false);
	}

	private String list2txt(final LinkedList<String> list) {
		if (list.size() == 0) return "";
		StringBuilder sb = new StringBuilder();
		for (String s: list) {
			if (sb.length() > 0) sb.append(" ");
			sb.append(s);
		}
		return sb.toString();
	}

	// 通しページ番号 => （巻数、巻内ページ番号）
	private int[] fullpage2volpage(final int page) {
		if (page > LAST_PAGE_VOL12) System.err.println("ページ番号異常：" + page);
		for (int i = PAGE_OFFSET.length-1; i >= 1; i--) {
			if (page >= PAGE_OFFSET[i]+1) {
				return new int[]{i, page-PAGE_OFFSET[i]};
			}
		}
		return new int[]{-1, -1};
	}

	// DKWNO => （巻数、ページオフセット）
	private int[] dkwNo2volNo(final String no) {
		// Plain string comparison works because the numbers are zero-padded to a fixed width. A
		// number starting with "DH" compares above every digit and also yields {13, 0}. A number
		// below the first boundary stops the process.
		if (no.compareTo("D48903.0") >= 0) return new int[]{13, 0};
		if (no.compareTo("D42210.0") >= 0) return new int[]{12, PAGE_OFFSET[12]};
		if (no.compareTo("D38700.0") >= 0) return new int[]{11, PAGE_OFFSET[11]};
		if (no.compareTo("D32804.0") >= 0) return new int[]{10, PAGE_OFFSET[10]};
		if (no.compareTo("D28108.0") >= 0) return new int[]{9, PAGE_OFFSET[9]};
		if (no.compareTo("D22678.0") >= 0) return new int[]{8, PAGE_OFFSET[8]};
		if (no.compareTo("D17575.0") >= 0) return new int[]{7, PAGE_OFFSET[7]};
		if (no.compareTo("D14415.0") >= 0) return new int[]{6, PAGE_OFFSET[6]};
		if (no.compareTo("D11530.0") >= 0) return new int[]{5, PAGE_OFFSET[5]};
		if (no.compareTo("D07411.0") >= 0) return new int[]{4, PAGE_OFFSET[4]};
		if (no.compareTo("D04675.0") >= 0) return new int[]{3, PAGE_OFFSET[3]};
		if (no.compareTo("D01450.0") >= 0) return new int[]{2, PAGE_OFFSET[2]};
		if (no.compareTo("D00001.0") >= 0) return new int[]{1, PAGE_OFFSET[1]};
		System.err.println(no);
		System.exit(1);
		return new int[]{-1, -1};
	}
	// 見出し => （巻数、ページオフセット）
	private int[] dkwNo2volNo(final DKWEntry entry) {
		// The page prefix wins over the number: "DPH" pages go to 15 and "DPX" pages to 13, both
		// with offset 0. "DP?????" gives -1, which callers treat as having no valid page.
		if (entry.page.startsWith("DPH")) {
			return new int[]{15, 0};
		}
		if (entry.page.startsWith("DPX")) {
			return new int[]{13, 0};
		}
		if (entry.page.equals("DP?????")) {
			return new int[]{-1, -1};
		}
		return dkwNo2volNo(entry.no);
	}

	/**
	 * JIS-encodable code points are copied as text. Any other code point becomes an "i/" image tag
	 * even if no such file exists. When its code maps to exactly one entry other than myCode, the
	 * image links to that entry. When it maps to several entries, a bracketed list of links
	 * follows the image. With no match, or a single match equal to myCode, only the image is
	 * written.
	 */
	private String uni2jis(final String txt, final int myCode) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < txt.length(); i++) {
			int code = txt.codePointAt(i);
			if (ZephyrUtil.isValidJISCode(code)) {
				sb.append(Character.toChars(code));
			} else {
				LinkedList<String> dkwNoList = uni2dkwMap.getWithoutNull(String.format("U+%05X", code));
				boolean directRef = (dkwNoList.size() == 1 && code != myCode);
				if (directRef) { // DKW漢字１個と対応づいている場合、直接リンクとする
					sb.append("<nobr><a href=\"#");
					sb.append(dkwNoList.getFirst());
					sb.append("\">→");
				}
				sb.append("<img src=\"i/");
				sb.append(String.format("%05X.bmp", code));
				sb.append("\"/>");
				if (directRef) {
					sb.append("</a></nobr>");
				} else if (dkwNoList.size() > 1) {
					sb.append("[");
					boolean bFirst = true;
					for (String no: dkwNoList) {
						if (bFirst) { bFirst = false; } else { sb.append(", "); }
						sb.append("<a href=\"#");
						sb.append(no);
						sb.append("\">");
						sb.append(shortenDNo(no));
						sb.append("</a>");
					}
					sb.append("]");
				}
			}
			if (code >= 0x20000) i++; // U+20000以上はサロゲートペアの2文字分を進める
		}
		return sb.toString();
	}
	private String uni2jis(final String txt) {
		return uni2jis(txt, -1);
	}
	/**
	 * Prefers the entry's bitmap, then the entry's UCS text with images forced. When the number
	 * has neither, the link shows only the shortened number.
	 */
	private String linkToNo(final String no) {
		String s = dkwImage(no);
		if (s != null) {
			return "<a href=\"#" + no + "\">" + shortenDNo(no) + s + "</a>";
		}
		DKWEntry entry = dkwMap.get(no);
		if (entry != null) {
			return "<a href=\"#" + no + "\">" + shortenDNo(no) + ucss2txt(entry.ucsList, false, false, true) +  "</a>";
		}
		return "<a href=\"#" + no + "\">" + shortenDNo(no) + "</a>";
	}

	// <dt>用検索キー
	private String makeEntryKey(final DKWEntry entry, final DKWWords words) {
		StringBuilder sb = new StringBuilder();
		for (int code: ucss2codes(entry.ucsList)) {
			sb.append("<key>U+");
			sb.append(String.format("%05X", code));
			sb.append("</key>");
			if (ZephyrUtil.isValidJISCode(code)) {
				sb.append("<key>");
				sb.append(Character.toChars(code));
				sb.append("</key>");
			}
		}
		int[] v = dkwNo2volNo(entry);
		int prevPageNo = 0;
		// prevPageNo starts at the heading's own page, so a word on that same page adds no
		// duplicate page key.
		if (v[0] > 0) { // 有効ページ番号
			int page = Integer.parseInt(entry.page.replaceFirst("DP[XH0]*", ""));
			prevPageNo = page;
			sb.append("<key>");
			sb.append(v[0]);
			sb.append(".");
			sb.append(page - v[1]);
			sb.append("</key>");
		}
		// Words are read in their stored order, and only a change of page adds a key. Non-positive
		// pages are skipped.
		for (Jukugo jukugo: words.getJukugo(entry.no)) {
			if (prevPageNo != jukugo.pageNo &&
				jukugo.pageNo > 0) { // 補巻は対象外
				v = fullpage2volpage(jukugo.pageNo);
				if (v[0] > 0) { // 有効ページ番号
					sb.append("<key>");
					sb.append(v[0]);
					sb.append(".");
					if (v[1] != jukugo.pageNo) {
						sb.append(v[1]);
					} else {
						sb.append(jukugo.pageNo);
					}
					sb.append("</key>");
				}
			}
			prevPageNo = jukugo.pageNo;
		}
		return sb.toString();
	}

	// 字訓を記述
	private void addJikun(final StringBuilder sb, final DKWEntry entry) {
		// A null list means the entry has no readings, and the paragraph is omitted.
		LinkedList<String> list = dkw2jikunMap.getList(entry.no);
		if (list == null) return;
		sb.append("<p>字訓：");
		boolean bFirst = true;
		for (String jikun: list) {
			if (! bFirst) sb.append("、"); else bFirst = false;
			sb.append(jikun2txt(jikun));
		}
		sb.append("</p>");
	}

	/**
	 * Scratch list reused by every addGwLink call; it is cleared at the start of each call so only
	 * the current entry's URLs are written.
	 */
	private final LinkedList<String> urlList = new LinkedList<String>();
	// グリフウィキのURLを記述
	private void addGwLink(final StringBuilder sb, final DKWEntry entry) {
		urlList.clear();
		File f = hasDkwImage(entry.no); // 画像あるときだけリンクを貼る
		// The link by entry number is added only when the entry's bitmap exists. Per-code links
		// are always added, using the lower-cased UCS string.
		if (f != null) urlList.add("http://glyphwiki.org/wiki/" + GetSVG.id2gwid(entry.no));
		for (String ucs: entry.ucsList) {
			urlList.add("http://glyphwiki.org/wiki/u" + ucs.toLowerCase());
		}
		for (String url: urlList) {
			sb.append("<p>");
			sb.append(url);
			sb.append("</p>");
		}
	}

	/**
	 * Builds and prints one entry's dt, keys and dd: glyph and codes, IDS, radical and stroke
	 * counts, volume/page, readings, URLs, duplicate and related links, variants, notes, then
	 * words grouped by page.
	 */
	private void output(final BushGroup group, final DKWEntry entry, final DKWWords words) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("<dt id=\"%s\">%s</dt>%s<dd>",
			entry.no,
			shortenDNo(entry.no),
			makeEntryKey(entry, words)));

		String s = dkwImage(entry.no);
		if (s != null) {
			sb.append("<p>【"); sb.append(s); sb.append("】");
			if (entry.ucsList.size() > 0) {
				sb.append(String.format("　%s", ucss2txt(entry.ucsList, true, true, true)));
			}
			sb.append("</p>");
		} else {
			if (entry.ucsList.size() > 0) {
				sb.append(String.format("<p>%s</p>", ucss2txt(entry.ucsList, true, true, true)));
			}
		}
		if (! entry.ids.isEmpty()) {
			sb.append(String.format("<p>IDS： %s</p>", uni2jis(entry.ids)));
		}

		// 部首
		String bushuTxt = "<a href=\"#DR" + group.bushu().bushuNo + "\">→" + ucss2txt(group.bushu().ucsList, false) + "</a>";
		// The stroke number links to the "DR<radical>.<strokes>" heading written by the group
		// output. An unknown count shows only the radical.
		if (entry.bushuKaku < UNKNOWN_BUSHUKAKU) {
			sb.append(String.format("<p>部首：%s、部首内画数：<a href=\"#DR%d.%d\">%d</a>", bushuTxt, group.bushu().bushuNo, entry.bushuKaku, entry.bushuKaku));
		} else {
			sb.append(String.format("<p>部首：%s", bushuTxt));
		}
		// 全体画数
		String kakuTxt = dkw2kakuMap.get(entry.no);
		if (kakuTxt != null) {
			sb.append("、総画数："); sb.append(kakuTxt); sb.append("画");
		}
		sb.append("</p>");
		// v[1] is 0 for volumes with no offset, such as "DPX" pages, so the in-volume page in
		// parentheses is shown only when an offset exists.
		int[] v = dkwNo2volNo(entry);
		if (v[0] > 0) {
			int page = Integer.parseInt(entry.page.replaceFirst("DP[XH0]*", ""));
			sb.append("<p>");
			sb.append(v[0]);
			sb.append("巻、");
			sb.append(page);
			if (v[1] > 0) {
				sb.append("（");
				sb.append(page-v[1]);
				sb.append("）");
			}
			sb.append("頁");
			sb.append("</p>");
		}

		addJikun(sb, entry); // 字訓
		addGwLink(sb, entry); // グリフウィキのURL

		// 重複、関連
		boolean hasDup = ! entry.duplicateNo.isEmpty();
		boolean hasRel = ! entry.relNo.isEmpty();
		if (hasDup || hasRel) {
			sb.append("<p>");
			if (hasDup) { sb.append(String.format("重複： %s", linkToNo(entry.duplicateNo))); }
			if (hasRel) {
				if (hasDup) sb.append("、");
				sb.append(String.format("関連：%s", linkToNo(entry.relNo)));
			}
			sb.append("</p>");
		}

		// 異体字など
		if (entry.otherUcsList.size() > 0) {
			sb.append(String.format("<p>異体字：%s</p>", ucss2txt(entry.otherUcsList)));
		}
		// 追記情報を表示
		if (entry.otherInfo.size() > 0) {
			sb.append(String.format("<p>追記：%s</p>", list2txt(entry.otherInfo)));
		}

		// 熟語を表示
		int myCode = -1;
		// myCode is set only when the entry has exactly one code and that code maps to exactly one
		// entry. uni2jis then writes that character in the words without a link back to this same
		// entry.
		if (entry.ucsList.size() == 1) {
			int uni = Integer.parseInt(entry.ucsList.getFirst(), 16);
			if (uni2dkwMap.getWithoutNull(String.format("U+%05X", uni)).size() == 1) {
				myCode = uni;
			}
		}
		int prevPageNo = 0;
		for (Jukugo jukugo: words.getJukugo(entry.no)) {
			boolean bNewPage = false;
			// A new paragraph with a bold page label starts whenever the page number changes.
			// Negative page numbers are shown as supplement pages using their absolute value.
			if (prevPageNo != jukugo.pageNo) {
				bNewPage = true;
				if (prevPageNo != 0) sb.append("</p>");
				sb.append("<p><b>[");
				if (jukugo.pageNo > 0) {
					v = fullpage2volpage(jukugo.pageNo);
					if (v[0] > 0) {
						sb.append(v[0]);
						sb.append("巻、");
						sb.append(jukugo.pageNo);
						if (v[1] != jukugo.pageNo) {
							sb.append("（");
							sb.append(v[1]);
							sb.append("）");
						}
						sb.append("頁");
					} else {
						sb.append(jukugo.pageNo);
						sb.append("頁");
					}
				} else {
					sb.append("補巻、");
					sb.append(-jukugo.pageNo);
					sb.append("頁");
				}
				sb.append("]</b> ");
				prevPageNo = jukugo.pageNo;
			}
			// Word numbers containing "0." or "5." get a bold label. Example: "H0012.0" becomes
			// "12". Other words after the first one on a page are separated by ":".
			if (jukugo.wordNo.contains("0.") || jukugo.wordNo.contains("5.")) {
				sb.append("　<b>(");
				sb.append(jukugo.wordNo.replaceFirst("^H?0*", "").replace(".0", ""));
				sb.append(")</b>");
			} else if (! bNewPage) {
				sb.append("　:");
			}
			sb.append("　");
			String jisJukugo = uni2jis(jukugo.word, myCode);
			sb.append(jisJukugo);
			// Any "<" means an image or link was inserted, and such words get no search key.
			if (! jisJukugo.contains("<")) { // JIS文字のみならdt検索可能
				sb.append("<key>");
				sb.append(jisJukugo);
				sb.append("</key>");
			}
		}
		if (prevPageNo != 0) { // 熟語があった
			sb.append("</p>");
		}
		sb.append("</dd>");
		System.out.println(sb.toString());
	}

	private final HashMap<Integer,String> bushuKanaMap = new HashMap<Integer,String>();

	/**
	 * Each tab-separated line needs at least three columns: radical number first, kana third. The
	 * second column is ignored.
	 */
	private void loadBushuKana(final String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = br.readLine()) != null) {
			String[] v = line.split("\t");
			int no = Integer.parseInt(v[0]);
			bushuKanaMap.put(no, v[2]);
		}
		br.close();
	}
	/**
	 * One kana key per "・"-separated alternative.
	 */
	private String makeBushuKanaKey(final String kana) {
		StringBuilder sb = new StringBuilder();
		for (String key: kana.split("・")) {
			sb.append("<key type=\"かな\">");
			sb.append(key);
			sb.append("</key>");
		}
		return sb.toString();
	}

	private final HashMap<String,String> uni2kakuMap = new HashMap<String,String>();
	/**
	 * Only lines whose first column starts with "U+" are kept. Four-digit codes are padded, so
	 * "U+4E00" is stored as "U+04E00", the form produced by "U+%05X". The value is kept as text
	 * and may be a comma-separated list.
	 */
	private void loadStrokes(final String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = br.readLine()) != null) {
			String[] v = line.split("\t");
			if (v[0].startsWith("U+")) {
				String uni;
				if (v[0].length() == 6) { // U+に続いて4桁
					uni = "U+0" + v[0].substring(2);
				} else {
					uni = v[0];
				}
				uni2kakuMap.put(uni, v[1]);
			}
		}
		br.close();
	}

	private final HashMap<String,String> dkw2kakuMap = new HashMap<String,String>();
	/**
	 * Captures an entry number and a comma-separated stroke list at the start of a line.
	 */
	private static final Pattern SOUKAKU_LINE = Pattern.compile("^(DH?[0-9\\.]+)\t([0-9,]+)");
	/**
	 * A line opening with characters from the listed ranges and punctuation is a reading heading.
	 */
	private static final Pattern JIKUN = Pattern.compile("^[\u3005-\u3007ぁ-\u31ff\u3400-\u9fff・…（）｜]+");
	/**
	 * An entry number with an optional ".1" or ".2" suffix.
	 */
	private static final Pattern JIKUN_NO = Pattern.compile("^([0-9]+)(\\.[12])?");

	private void loadDKWStrokes(final String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = SOUKAKU_LINE.matcher(line);
			if (m.find()) {
				dkw2kakuMap.put(m.group(1), m.group(2));
			}
		}
		br.close();
	}

	private final MultiLinkedHashMap<String,String> jikun2dkwMap = new MultiLinkedHashMap<String,String>();
	private final MultiHashMap<String,String> dkw2jikunMap = new MultiHashMap<String,String>();

	/**
	 * Works line by line with state: a heading sets the current reading and clears the per-heading
	 * number set. A number line is attached to that reading; "123" becomes "D00123.0" and "123.2"
	 * becomes "D00123.2". Numbers before any heading attach to an empty reading. A number repeated
	 * under one heading is reported but still stored again. "＠" lines only record the page used in
	 * the report.
	 */
	private void loadJikunSakuin(final String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		String jikun = "";
		String page = "";
		HashSet<String> noSet = new HashSet<String>();
		while ((line = br.readLine()) != null) {
			Matcher m = JIKUN.matcher(line);
			if (m.find()) {
				jikun = m.group();
				noSet.clear();
			} else {
				m = JIKUN_NO.matcher(line);
				if (m.find()) {
					int no = Integer.parseInt(m.group(1));
					String dkwno;
					if (m.group(2) == null) {
						dkwno  = String.format("D%05d.0", no);
					} else {
						dkwno = String.format("D%05d%s", no, m.group(2));
					}
					if (noSet.contains(dkwno)) {
						System.err.println("字訓重複：" + page + "\t" + jikun + "\t" + m.group());
					}
					jikun2dkwMap.put(jikun, dkwno);
					dkw2jikunMap.put(dkwno, jikun);
					noSet.add(dkwno);
				} else if (line.startsWith("＠")) {
					page = line;
				}
			}
		}
		br.close();
		System.err.println("load " + jikun2dkwMap.keySet().size() + " jikun, " + jikun2dkwMap.size() + " entries");
	}

	// 表示用の部首文字を返す
	private String bushuMenu(final BushGroup group) {
		String s = bushuCharMap.get(group.bushu().bushuNo);
		if (s != null) return "(" + s + ")";
		s = ucss2txt(group.bushu().ucsList, false).replaceFirst(" /.+", "");
		if (s.contains(".bmp")) System.err.println("部首" + group.bushu().bushuNo + " \t" + s);
		return s;
	}

	private static final HashMap<Integer,String> bushuCharMap = new HashMap<Integer,String>();
	static {
		bushuCharMap.put(2, "｜");
		bushuCharMap.put(43, "尢");
		bushuCharMap.put(44, "尸");
		bushuCharMap.put(45, "屮");
		bushuCharMap.put(58, "ヨ");
		bushuCharMap.put(63, "戸");
		bushuCharMap.put(104, "病*");
		bushuCharMap.put(114, "禹*");
		bushuCharMap.put(124, "羽");
		bushuCharMap.put(162, "辷*");
		bushuCharMap.put(174, "青*");
		bushuCharMap.put(200, "麻");
		bushuCharMap.put(201, "黄*");
		bushuCharMap.put(203, "黒*");
	}

	/**
	 * With withSoukaku, a bold stroke header is written whenever an entry's first stroke count
	 * exceeds the highest seen so far. Entries with a lower or missing count fall under the
	 * current header.
	 */
	private void makeDKWLinkList(final StringBuilder sb, final Collection<DKWEntry> list, final boolean withSoukaku) {
		boolean bFirst = true;
		int curSoukaku = 0;
		for (DKWEntry entry: list) {
			if (bFirst) { bFirst = false; } else { sb.append("　"); }
			if (withSoukaku) { // 総画数で分類して表示する
				LinkedList<Integer> soukakuList = getSoukakuList(entry);
				if (soukakuList.size() > 0 && soukakuList.getFirst() > curSoukaku) {
					curSoukaku = soukakuList.getFirst();
					sb.append("<b>[");
					sb.append(curSoukaku);
					sb.append("画]</b>　");
				}
			}
			sb.append("<nobr><a href=\"#");
			sb.append(entry.no);
			sb.append("\">→");
			String s = dkwImage(entry.no);
			if (s != null) {
				sb.append(s);
			} else {
				sb.append(ucss2txt(entry.ucsList, false, false, true));
			}
			sb.append("</a></nobr>");
		}
	}
	private void makeDKWLinkList(final StringBuilder sb, final Collection<DKWEntry> list) {
		makeDKWLinkList(sb, list, false);
	}

	/**
	 * Prints the radical heading and kana keys, then links to each stroke bucket. Next come one
	 * heading with link list per bucket, then every entry of the group in bucket order. It expects
	 * bushuKanaMap to hold kana for this radical number.
	 */
	private void output(final BushGroup group, final DKWWords words) {
		String bushuKanji = bushuMenu(group);
		String bushuKana = bushuKanaMap.get(group.bushu().bushuNo);
		System.out.println("<h1 id=\"DR" + group.bushu().bushuNo  + "\">" + bushuKanji + "【" + bushuKana + "】" + "</h1>");
		System.out.println(makeBushuKanaKey(bushuKana));

		System.out.println("<p>部首番号：" + group.bushu().bushuNo + "</p>");
		System.out.print("<p>部首内画数：");
		for (int kaku: group.kanjiList.keySet()) {
			if (kaku != UNKNOWN_BUSHUKAKU) {
				System.out.printf("<a href=\"#DR%d.%d\">%d</a>　", group.bushu().bushuNo, kaku, kaku);
			} else {
				System.out.printf("<a href=\"#DR%d.%d\">不明</a>　", group.bushu().bushuNo, kaku);
			}
		}
		System.out.println("</p>");

		for (int kaku: group.kanjiList.keySet()) {
			StringBuilder sb = new StringBuilder();
			sb.append("<h2 id=\"DR");
			sb.append(group.bushu().bushuNo);
			sb.append(".");
			sb.append(kaku);
			sb.append("\">");
			sb.append(bushuKanji);
			sb.append("　");
			if (kaku != UNKNOWN_BUSHUKAKU) {
				sb.append(kaku);
				sb.append("画");
			} else {
				sb.append("画数不明");
			}
			sb.append("</h2>");
			for (String key: bushuKana.split("・")) {
				sb.append("<key type=\"表記\">");
				sb.append(key);
				if (kaku != UNKNOWN_BUSHUKAKU) {
					sb.append(kaku);
					sb.append("画</key>");
				} else {
					sb.append("画数不明</key>");
				}
			}
			sb.append("<p>");
			makeDKWLinkList(sb, group.kanjiList.getList(kaku));
			sb.append("</p>");
			System.out.println(sb.toString());
		}

		for (int kaku: group.kanjiList.keySet()) {
			for (DKWEntry entry: group.kanjiList.getList(kaku)) {
				output(group, entry, words);
			}
		}
	}

	/**
	 * Entry-level counts from dkw2kakuMap take priority and are returned alone. Otherwise the
	 * counts for every UCS code are merged, with four-digit codes padded ("4E00" → "U+04E00"). The
	 * result may hold repeats or be empty.
	 */
	private LinkedList<Integer> getSoukakuList(final DKWEntry entry) {
		LinkedList<Integer> list = new LinkedList<Integer>();
		// 総画数データを取得
		String kakuTxt = dkw2kakuMap.get(entry.no);
		if (kakuTxt != null) {
			for (String token: kakuTxt.split(",")) {
				list.add(Integer.parseInt(token));
			}
			return list;
		}
		// ucsListから取得
		for (String ucs: entry.ucsList) {
			String uni;
			if (ucs.length() == 4) {
				uni = "U+0" + ucs;
			} else {
				uni = "U+" + ucs;
			}
			kakuTxt = uni2kakuMap.get(uni);
			if (kakuTxt != null) {
				for(String token: kakuTxt.split(",")) {
					list.add(Integer.parseInt(token));
				}
			}
		}
		return list;
	}
	private static final int MAX_SOUKAKU = 100;

	/**
	 * Buckets 1..MAX_SOUKAKU and UNKNOWN_SOUKAKU are created in advance. An entry with several
	 * stroke counts is listed under each of them. Inside a bucket, entries are keyed by radical
	 * number so each bucket prints in radical order.
	 */
	private void outputStrokes() {
		TreeMap<Integer,MultiTreeMap<Integer,DKWEntry>> data = new TreeMap<Integer,MultiTreeMap<Integer,DKWEntry>>();
		for (int kaku = 1; kaku <= MAX_SOUKAKU; kaku++) {
			data.put(kaku, new MultiTreeMap<Integer,DKWEntry>());
		}
		data.put(UNKNOWN_SOUKAKU, new MultiTreeMap<Integer,DKWEntry>());
		for (BushGroup group: bushuGroupMap.values()) {
			int bushuNo = group.bushu().bushuNo;
			for (int kaku: group.kanjiList.keySet()) {
				for (DKWEntry entry: group.kanjiList.getList(kaku)) {
					LinkedList<Integer> soukakuList = getSoukakuList(entry);
					if (soukakuList.size() > 0) {
						for (int soukaku: soukakuList) {
							MultiTreeMap<Integer,DKWEntry> map = data.get(soukaku);
							map.put(bushuNo, entry);
						}
					} else {
						MultiTreeMap<Integer,DKWEntry> map = data.get(UNKNOWN_SOUKAKU);
						map.put(bushuNo, entry);
					}
				}
			}
		}

		// Descending copy of the bucket keys, used to find the nearest non-empty smaller bucket
		// for the "previous" link.
		LinkedList<Integer> soukakuRevList = new LinkedList<Integer>();
		soukakuRevList.addAll(data.keySet());
		Collections.reverse(soukakuRevList);

		System.out.println("<h1>総画数索引</h1>");
		for (int soukaku: data.keySet()) {
			MultiTreeMap<Integer,DKWEntry> map = data.get(soukaku);
			if (map.size() == 0) continue;
			String id = "SK" + soukaku;
			if (soukaku != UNKNOWN_SOUKAKU) {
				System.out.println("<h2 id=\"" + id + "\">" + soukaku + "画</h2>");
			} else {
				System.out.println("<h2 id=\"" + id + "\">総画数不明</h2>");
			}
			System.out.print("<p>");
			for (int bushuNo: map.keySet()) {
				Collection<DKWEntry> list = map.getList(bushuNo);
				if (list != null) {
					BushGroup group = bushuGroupMap.get(bushuNo);
					System.out.printf("<a href=\"#SK%d.%s\">%s</a>　", soukaku, bushuNo, bushuMenu(group));
				}
			}
			System.out.println("</p>");
			for (int bushuNo: map.keySet()) {
				Collection<DKWEntry> list = map.getList(bushuNo);
				if (list == null) continue;
				String subid = id + "." + bushuNo;
				BushGroup group = bushuGroupMap.get(bushuNo);
				if (soukaku != UNKNOWN_SOUKAKU) {
					System.out.println("<h3 id =\"" + subid + "\">" + soukaku + "画 　" + bushuMenu(group) + "</h3>");
				} else {
					System.out.println("<h3 id =\"" + subid + "\">総画数不明　" + bushuMenu(group) + "</h3>");
				}
				StringBuilder sb = new StringBuilder();
				sb.append("<p>");
				makeDKWLinkList(sb, list);
				// The navigation order is the previous non-empty bucket, this bucket, then the
				// next non-empty bucket. Empty buckets are skipped because they have no heading to
				// link to.
				for (int k: soukakuRevList) {
					if (k < soukaku && data.get(k).size() > 0) {
						soukakuLink(sb, k);
						break;
					}
				}
				soukakuLink(sb, soukaku);
				for (int k: data.keySet()) {
					if (k > soukaku && data.get(k).size() > 0) {
						soukakuLink(sb, k);
						break;
					}
				}
				sb.append("</p>");
				System.out.println(sb.toString());
			}
		}
	}

	// dt用かなキー生成
	private void makeJikunKanaKeys(final LinkedList<String> list, final String jikun) {
		if (! jikun.contains("（")) {
			list.add(jikun);
		} else {
			list.add(jikun.replaceAll("（.+?）", "").replace("｜", ""));
			try {
				String kana = jikun.replaceAll("｜([^（）]+)（(.+?)）", "$2");
				kana = kana.replaceAll("([^（）])（(.+?)）", "$2");
				list.add(kana);
			} catch (Exception e) {
				System.err.println(jikun);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parenthesised readings become subscripts and the "｜" markers are dropped.
	 */
	private String jikun2txt(final String jikun) {
		return jikun.replaceAll("(（.+?）)", "<sub>$1</sub>").replace("｜", "");
	}

	/**
	 * Keys are built from each "・"-separated part. The title adds the entry count after the
	 * rendered reading.
	 */
	private void makeJikunDt(final StringBuilder sb, final String jikun, final int n) {
		LinkedList<String> list = new LinkedList<String>();
		for (String part: jikun.split("・")) {
			makeJikunKanaKeys(list, part);
		}
		String dt = jikun2txt(jikun);
		sb.append("<dt noindex=\"1\" title=\"");
		sb.append(dt);
		sb.append(" ");
		sb.append(n);
		sb.append("\">");
		sb.append(dt);
		sb.append("</dt>");
		for (String key: list) {
			sb.append("<key type=\"かな\">");
			sb.append(key);
			sb.append("</key>");
		}
	}

	/**
	 * Readings come out in the order they were first read. An entry number not present in dkwMap
	 * stops the process. Lists of 30 or more entries are grouped by stroke count.
	 */
	private void outputJikun() {
		System.out.println("<h1>字訓索引</h1>");
		LinkedList<DKWEntry> list = new LinkedList<DKWEntry>();
		for (String jikun: jikun2dkwMap.keySet()) {
			list.clear();
			for (String no: jikun2dkwMap.getList(jikun)) {
				DKWEntry entry = dkwMap.get(no);
				if (entry != null) {
					list.add(entry);
				} else {
					System.err.println("字訓：DKWNO不正：" + no);
					System.exit(1);
				}
			}
			StringBuilder sb = new StringBuilder();
			makeJikunDt(sb, jikun, list.size());
			sb.append("<dd>");
			sb.append(list.size());
			sb.append("<p>");
			boolean withSoukaku = list.size() >= 30;
			makeDKWLinkList(sb, list, withSoukaku);
			sb.append("</p></dd>");
			System.out.println(sb.toString());
		}
	}

	/**
	 * Links to the "SK<n>" heading written by outputStrokes.
	 */
	private void soukakuLink(final StringBuilder sb, final int soukaku) {
		sb.append("　　<a href=\"#SK");
		sb.append(soukaku);
		sb.append("\">→");
		if (soukaku != UNKNOWN_SOUKAKU) {
			sb.append(soukaku);
			sb.append("画一覧");
		} else {
			sb.append("総画数不明一覧");
		}
		sb.append("</a>");
	}

	private final TreeMap<Integer,BushGroup> bushuGroupMap = new TreeMap<Integer,BushGroup>();
	/**
	 * Creates the group on the first entry of a radical. A warning is printed when that first
	 * entry is not the radical head, since bushu() relies on a stroke-0 entry.
	 */
	private BushGroup getBushGroup(final DKWEntry entry) {
		BushGroup group = bushuGroupMap.get(entry.bushuNo);
		if (group == null) {
			group = new BushGroup();
			bushuGroupMap.put(entry.bushuNo, group);
			if (entry.bushuKaku != 0) {
				System.err.println("部首番号不正？　" + entry.no + " DR" + entry.bushuNo + " DS" + entry.bushuKaku);
			}
		}
		return group;
	}

	/**
	 * Last entry accepted by checkPrevious for the within-radical stroke order check.
	 */
	private DKWEntry prevEntry = null;

	/**
	 * Only prints warnings. Page strings are compared as text and skipped when either ends in "?".
	 * The stroke order check covers numbers below the boundary that end in ".0". A radical head
	 * has bushuKaku 0, so it skips the check but becomes prevEntry, which restarts the comparison
	 * for each radical.
	 */
	private void checkPrevious(final DKWEntry entry) {
		if (prevEntry != null) {
			if (! entry.page.endsWith("?") &&
				! prevEntry.page.endsWith("?")) {
				if (entry.page.compareTo(prevEntry.page) < 0) {
					System.err.println("ページ番号？\t" + entry.no + " " + entry.page);
				}
			}
		}
		if (entry.no.compareTo("D48903.0") < 0) {
			if (entry.no.endsWith(".0")) {
				if (prevEntry != null && entry.bushuKaku > 0) {
					if (entry.bushuKaku < prevEntry.bushuKaku &&
						prevEntry.bushuKaku != UNKNOWN_BUSHUKAKU) {
						System.err.println("部首内画数？\t" + entry.no + " DS" + entry.bushuKaku);
					}
				}
				prevEntry = entry;
			}
		}
	}

	/**
	 * Replaces page strings of entries already in dkwMap, so it must run after every entry line is
	 * loaded. Numbers not present are reported and ignored.
	 */
	private void loadDashPages() throws Exception {
		InputStream in = new FileInputStream(new File("dash-pages.txt"));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = br.readLine()) != null) {
			String[] v = line.split("[ \t]+");
			if (v.length >= 2) {
				String no = v[0];
				String page = v[1];
				DKWEntry entry = dkwMap.get(no);
				if (entry != null) {
					entry.page = page;
				} else {
					System.err.println("ダッシュページ：" + no);
				}
			}
		}
		br.close();
	}

	/**
	 * Each line becomes an entry. A repeated number is reported, replaces the earlier entry in
	 * dkwMap, and is still added to its group, so both copies appear in the group output.
	 */
	private void load(final String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		BushGroup group = null;
		while ((line = br.readLine()) != null) {
			DKWEntry entry = new DKWEntry(line);
			if (dkwMap.containsKey(entry.no)) {
				System.err.println("親字番号重複\t" + line);
			}
			dkwMap.put(entry.no, entry);
			group = getBushGroup(entry);
			group.add(entry);
			checkPrevious(entry);
		}
		br.close();
		loadDashPages();
	}

	/**
	 * Section order in the page: stroke index, all radical groups in radical-number order, then
	 * the reading index.
	 */
	private void output(final DKWWords words) {
		System.out.println("<html><body>");
		outputStrokes();
		for (BushGroup g: bushuGroupMap.values()) {
			output(g, words);
		}
		outputJikun();
		System.out.println("</body></html>");
	}

	/**
	 * Writes each reading with its entries as numeric character references. An entry with no code
	 * gets "■".
	 */
	private void outputJikunForCheck() {
		System.out.println("<html><body>");
		LinkedList<DKWEntry> list = new LinkedList<DKWEntry>();
		for (String jikun: jikun2dkwMap.keySet()) {
			list.clear();
			for (String no: jikun2dkwMap.getList(jikun)) {
				DKWEntry entry = dkwMap.get(no);
				if (entry != null) {
					list.add(entry);
				} else {
					System.err.println("字訓：DKWNO不正：" + no);
					System.exit(1);
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append("<p>");
			sb.append(jikun);
			sb.append("　");
			for (DKWEntry entry: list) {
				if (entry.ucsList.size() > 0) {
					for (String ucs: entry.ucsList) {
						sb.append("&#x");
						sb.append(ucs);
						sb.append(";");
					}
					sb.append(" ");
				} else {
					sb.append("■ ");
				}
			}
			sb.append("</p>");
			System.out.println(sb.toString());
		}
		System.out.println("</body></html>");
	}

	/**
	 * The first two arguments override the entry and word file names. The side files are read from
	 * fixed names in the working directory. The maps are filled before load, and output runs last.
	 */
	public static void main (final String[] args) throws Exception {
		String dkwName = (args.length > 0)?args[0]:"dkw2ucs.txt";
		String wordName = (args.length > 1)?args[1]:"dkw-words.txt";

		DKWWords words = new DKWWords(wordName);
		MakeDKWHtml app = new MakeDKWHtml();
		app.loadBushuKana("bushukana.txt");
		app.loadStrokes("ucs-strokes.txt");
		app.loadDKWStrokes("soukaku.txt");
		app.loadJikunSakuin("jikun-sakuin.txt");
		app.load(dkwName);

		app.output(words);
	}
}
