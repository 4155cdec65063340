/*
 * Collects usage-section entries and writes them as one HTML document to standard output. Callers
 * construct it with the command-line arguments and a version, call addEntry for each entry, then
 * call out once. addEntry numbers entries from a static counter shared by all instances, and
 * records the first id seen for each Japanese headword. rel2href later uses those ids to turn
 * related-term text into in-page links. Index keys follow each <dt> only when k_enjpkey or
 * k_jpenkey was given.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.kagakudoujin.kagakueigo2.Util2;
import zephyr.util.ZephyrUtil;

/**
 * 活用編のHTML変換で使用されるエントリの出力クラス。
 */
public class KatuyouWriter {

	private final int version;
	private boolean katuyouEnKey = false; // 活用編のENキー（出力）
	private boolean katuyouJpKey = false; // 活用編のJPキー（出力）
	private boolean katuKey = false; // 上記のOR

	/**
	 * 活用編のHTML変換で使用されるエントリの出力クラス。
	 * 
	 * @param args
	 * @param version
	 */
	public KatuyouWriter(String[] args, int version) {
		// The first argument is skipped; only later ones are checked for key options.
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("k_enjpkey")) {
				katuyouEnKey = true;
			} else if (arg.equals("k_jpenkey")) {
				katuyouJpKey = true;
			}
		}
		katuKey = katuyouEnKey || katuyouJpKey;
		this.version = version;
	}

	/**
	 * Static, so ids keep counting across instances and are never reset.
	 */
	private static int nextId = 0;

	private final HashMap<String, Integer> jp2idMap = new HashMap<String, Integer>();

	/**
	 * エントリ情報。
	 */
	private static class KEntry {
		private final int id;
		private final String jp;
		private final String kana;
		private final String en;
		private final String enTxts;
		private final String rel;
		private final String[] enWords;
		private final String[] jpWords;

		KEntry(String jp, String kana, String en, String enTxts, String[] enWords, String[] jpWords,
				String rel) {
			id = nextId++;
			this.jp = trim(jp);
			this.kana = trim(kana);
			this.en = trim(en);
			this.enTxts = trim(enTxts);
			this.enWords = enWords;
			this.jpWords = jpWords;
			this.rel = trim(rel);
		}
	}

	private final LinkedList<KEntry> entries = new LinkedList<KEntry>();

	private static String trim(String txt) {
		return txt != null ? txt.trim() : null;
	}

	public void addEntry(String jp, String kana, String en, String enTxt, String[] enWords,
			String[] jpWords, String rel) {
		KEntry entry = new KEntry(jp, kana, en, enTxt, enWords, jpWords, rel);
		// Only the first entry with a given headword becomes a link target; later duplicates keep
		// their own anchor id but are never linked to.
		if (!jp2idMap.containsKey(entry.jp)) {
			jp2idMap.put(entry.jp, entry.id);
		}
		entries.add(entry);
	}

	/**
	 * 活用編のINDEX用キー作成。
	 * 
	 * @param ens
	 * @param jps
	 * @param jp
	 * @return
	 */
	private String makeENKey(String[] ens, String[] jps, String jp) {
		// Either list missing means no keys at all.
		if (ens == null || jps == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		// Equal lengths are treated as one-to-one pairs, so ens[i] is keyed to jps[i]. Otherwise
		// every word is keyed to the headword wrapped in braces. A Japanese word equal to the
		// headword itself is never keyed.
		if (ens.length == jps.length) {
			// 個別対応値のあるエントリ
			for (int i = 0; i < ens.length; i++) {
				if (katuyouEnKey) {
					Util2.appendKey(sb, "*", ens[i], jps[i]);
				}
				if (katuyouJpKey) {
					if (!jps[i].equals(jp)) {
						Util2.appendKey(sb, "*", jps[i], ens[i]);
					}
				}
			}
		} else {
			// 個別対応値のないエントリ
			for (int i = 0; i < ens.length; i++) {
				if (katuyouEnKey) {
					Util2.appendKey(sb, "*", ens[i], "{" + jp + "}");
				}
			}
			for (int i = 0; i < jps.length; i++) {
				if (katuyouJpKey) {
					if (!jps[i].equals(jp)) {
						Util2.appendKey(sb, "*", jps[i], "{" + jp + "}");
					}
				}
			}
		}

		return sb.toString();
	}

	/**
	 * ／区切りの文章を、空でないものだけ1行ずつ出力。
	 * 
	 * @param sb
	 * @param part
	 */
	private void parseSentences(StringBuilder sb, String part) {
		for (String line : part.split("／")) {
			line = line.trim();
			if (!line.isEmpty()) {
				sb.append(ZephyrUtil.BR).append("<p>- ");
				sb.append(line);
				sb.append("</p>");
			}
		}
	}

	/**
	 * An optional full-width space, a 〔…〕 heading matched lazily, then any trailing spaces.
	 */
	private static final Pattern PART_HEAD = Pattern.compile("　?(〔.+?〕) *");

	/**
	 * エントリの本文を出力。
	 * 
	 * @param sb
	 * @param value
	 */
	private void parseValue(StringBuilder sb, String value) {
		// For "〔例〕A／B", this writes 〔例〕 in bold, then "<p>- A</p>" and "<p>- B</p>". Text before
		// the first heading and after the last is split the same way.
		Matcher m = PART_HEAD.matcher(value);
		int idx = 0;

		while (m.find()) {
			if (idx < m.start()) {
				parseSentences(sb, value.substring(idx, m.start()));
			}
			sb.append(ZephyrUtil.BR).append("<p><b>");
			sb.append(m.group(1));
			sb.append("</b></p>");
			// 連続のチェックは現時点では無視。
			idx = m.end();
		}
		if (idx < value.length()) {
			parseSentences(sb, value.substring(idx));
		}
	}

	/**
	 * JPリンク調整 キーが表記、値が修正後
	 */
	private static final HashMap<String, String> jprelMap = new HashMap<String, String>();
	static {
		jprelMap.put("…につき", "につき");
		jprelMap.put("共同", "共同（協同）");
		jprelMap.put("基準", "基準（規準）");
		jprelMap.put("主(おも)に", "主に");
		jprelMap.put("主(おも)な", "主に");
		jprelMap.put("零(れい)", "零");
		jprelMap.put("画分", "画分（フラクション）");
		jprelMap.put("溶出　", "溶出");
		jprelMap.put("移動度", "移（易）動度");
		jprelMap.put("易動度", "移（易）動度");
		jprelMap.put("液態", "液体（態）");
		jprelMap.put("油(あぶら)", "油");
		jprelMap.put("次第に", "しだいに");
		jprelMap.put("ぶんぴつ", "分泌");
		jprelMap.put("べーたしーと", "βシート");
		jprelMap.put("ピーエッチ", "pH");
	}

	/**
	 * ver.2で直接リンクを張る見出しとIDの対応を追加。
	 */
	private void initForVer2() {
		// Called from out() after all entries are added, so these fixed ids overwrite anything
		// addEntry recorded under the same keys.
		jp2idMap.put("得(え)る", 306);
		jp2idMap.put("球(たま)", 2193);
		jp2idMap.put("数(かず)", 525);
		jp2idMap.put("球(きゅう)", 785);
	}

	private String rel2href(String jp, String rel) {
		Integer id = null;

		// Version 2 first tries the related text as a headword directly, which includes the fixed
		// entries from initForVer2. The lookup then falls back to the jprelMap spelling, or the
		// text itself when it is unmapped.
		if (version == 2) {
			// Ver.2の場合、日本語見出しを対応づける。
			id = jp2idMap.get(rel);
		}

		if (id == null) {
			String key = jprelMap.get(rel);
			if (key == null) {
				key = rel;
			}

			id = jp2idMap.get(key);
		}

		if (id == null) {
			System.err.println("関連先不明：" + jp + " - " + rel);
			// Unresolved terms stay as plain text and are reported on standard error.
			return rel;
		} else {
			return "<a href=\"#" + id + "\">" + rel + "</a>";
		}
	}

	private String rel2ref(String jp, String rel) {
		// <K>, </K>, <R> and </R> tags are removed first. The rest is split on full-width or ASCII
		// commas, so "酸，塩基" becomes two links joined by ", ".
		rel = rel.replaceAll("</?[KR]>", "");
		StringBuilder sb = new StringBuilder();
		for (String word : rel.split("[，,] *")) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(rel2href(jp, word));
		}

		return sb.toString();
	}

	private void out(int id, String jp, String kana, String en, String enTxts, String[] enWords,
			String[] jpWords, String rel) {

		StringBuilder sb = new StringBuilder();
		// The id becomes the anchor that rel2href links to.
		sb.append("<dt id=\"").append(id).append("\">*");
		sb.append(jp).append("【").append(kana).append("】");
		sb.append("</dt>");

		if (katuKey) {
			sb.append(makeENKey(enWords, jpWords, jp));
		}

		sb.append("<dd>");

		if (en != null && en.length() > 0) {
			sb.append(ZephyrUtil.BR).append("<p>* ");
			sb.append(en).append("</p>");
		}

		if (enTxts != null && enTxts.length() > 0) {
			parseValue(sb, enTxts);
		}

		if (enWords != null && enWords.length > 0) {
			sb.append(ZephyrUtil.BR).append("<p><b>英</b> - ");
			Util2.numbering(sb, enWords);
			sb.append("</p>");
		}
		if (jpWords != null && jpWords.length > 0) {
			sb.append(ZephyrUtil.BR).append("<p><b>和</b> - ");
			Util2.numbering(sb, jpWords);
			sb.append("</p>");
		}

		if (rel != null && rel.length() > 0) {
			sb.append(ZephyrUtil.BR).append("<p><b>関連</b> - ");
			sb.append(rel2ref(jp, rel));
			sb.append("</p>");
		}
		sb.append("</dd>");

		String txt = sb.toString();

		// x < y < z の問題に対処
		txt = txt.replace("over the range 0 < <I>x</I> < 1.2", "over the range 0 &lt; <I>x</I> &lt; 1.2");

		txt = Util.normalize(txt);

		txt = Gaiji.convert(txt);
		System.out.println(txt);
	}

	/**
	 * Must run after every addEntry call, because links resolve against the complete headword map.
	 * The entry count is reported on standard error.
	 */
	public void out() {
		if (version == 2) {
			initForVer2();
		}

		System.out.println("<html><body>");

		for (KEntry entry : entries) {
			out(entry.id, entry.jp, entry.kana, entry.en, entry.enTxts, entry.enWords, entry.jpWords,
					entry.rel);
		}

		System.out.println("</body></html>");

		System.err.println(entries.size() + "項目");
	}
}
