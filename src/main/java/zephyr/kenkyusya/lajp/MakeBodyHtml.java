/*
 * Turns the dictionary text file into HTML on standard output by reading the same file twice.
 * loadHeadwords gives each entry a sequential id and maps its headword keys to that id in
 * bodyIdMap. loadTxt then emits each entry as a dt/dd pair anchored by that id. Along the way it
 * bolds leading sense numbers, links cross-reference words through getBodyId, and lets fixEntry
 * merge bracket paragraphs and insert indent tags. Links are correct only if both passes count
 * entries identically: one headword line per entry, with entries separated by the delimiter line.
 */
package zephyr.kenkyusya.lajp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class MakeBodyHtml {
	/**
	 * Compared with equals on the untrimmed line, so a delimiter with surrounding spaces is not
	 * recognized.
	 */
	static final String ENTRY_DELIM = "======";
	
	/**
	 * Cuts at the first comma, then at the first space, for example "amo, amare" to "amo". A
	 * separator at position 0 is kept, so the key is never empty.
	 */
	private String makeHeadkey(String dt) {
		int idx = dt.indexOf(',');
		if (idx > 0) { // up to first comma
			dt = dt.substring(0, idx);
		}
		idx = dt.indexOf(' ');
		if (idx > 0) { // up to first space
			dt = dt.substring(0, idx);
		}
		return dt;
	}
	
	/**
	 * Maps headword keys, including variants without a trailing digit, to entry ids.
	 */
	private final HashMap<String, Integer> bodyIdMap = new HashMap<String, Integer>();
	/**
	 * Matches a leading run of digits or of capital I's followed by a space or a dot.
	 */
	private static final String NUM_REGEXP = "^([0-9]+|I+)[ \\.]"; 
	
	/**
	 * The first entry wins on duplicate keys, so an unnumbered key resolves to the earliest
	 * homograph.
	 */
	private void addBodyIdKey(String key, int id, boolean bCheck) {
		// the first entry wins on duplicated keys
		if (!bodyIdMap.containsKey(key)) {
			bodyIdMap.put(key, id);
		}
	}
	
	/**
	 * Counts entries the way loadTxt does: id is the index of the first non-blank line after each
	 * delimiter, starting at 0.
	 */
	private void loadHeadwords(String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		int id = 0;
		boolean bNextDt = true;
		while ((line = br.readLine()) != null) {
			String trline = line.trim();
			if (trline.isEmpty()) {
				continue;
			}
			
			if (line.equals(ENTRY_DELIM)) {
				bNextDt = true;
				continue;
			}
			
			// consider 1st line only
			if (bNextDt) {
				// cut at comma or space
				String key = makeHeadkey(trline);
				addBodyIdKey(key, id, true);
				
				// normalized spelling variant
				String key2 = ZephyrUtil.makeKey(key, false);
				// The normalized form is stored only when it differs, so a key is not written
				// twice.
				boolean hasDialects = !key.equals(key2);
				if (hasDialects) {
					addBodyIdKey(key2, id, false);
				}
			
				// add fixed entries without last digit
				if (Character.isDigit(key.charAt(key.length()-1))) {
					// For example, "amo2" is also stored as "amo", unless "amo" was already taken
					// by an earlier entry.
					addBodyIdKey(key.substring(0, key.length()-1), id, false);
					if (hasDialects) {
						addBodyIdKey(key2.substring(0, key2.length()-1), id, false);
					}
				}
				id++;
				bNextDt = false;
			}
		}
		System.err.println("loaded "+id+" entries from "+filename);
		
		br.close();
		in.close();
	}
	
	/**
	 * Tries an exact match first, then the word with one trailing digit removed; it returns null
	 * if both miss.
	 */
	private Integer getBodyId(String word) {
		Integer bodyId = bodyIdMap.get(word);
		if (bodyId != null) {
			return bodyId;
		}
		if (Character.isDigit(word.charAt(word.length()-1))) {
			bodyId = bodyIdMap.get(word.substring(0, word.length()-1));
			if (bodyId != null) {
				return bodyId;
			}
		}
		return null;
	}

	/**
	 * Adds one index key per distinct normalized spelling, and only when the headword line lists
	 * several comma-separated forms; a single form gets none.
	 */
	private void addKeyHyoki(StringBuffer sb, String dt) {
		String[] words = dt.split(", *");
		if (words.length > 1) {
			// keywords
			TreeSet<String> keys = new TreeSet<String>();
			for (String w : words) {
				String key = ZephyrUtil.makeKey(w, true);
				if (!keys.contains(key)) {
					sb.append("<key type=\"表記\">");
					sb.append(key);
					sb.append("</key>");
					keys.add(key);
				}
			}
		}
	}
	
	private static final Pattern NUM = Pattern.compile(NUM_REGEXP);
	private static final String REF_PREV = "↑";
	private static final String REF_NEXT = "↓"; 
	/**
	 * After ⇒ or ＝ and optional spaces, lazily captures text up to the first full-width period,
	 * space, parenthesis, 》 or comma. A reference at the very end of the line, with no terminator,
	 * is not matched.
	 */
	private static final String REF_REGEXP = "[⇒＝] *(.+?)[． ()》,]";
	
	/**
	 * "II text" becomes "<b>II</b> text". "2. text" matches "2.", which has no trailing space, so
	 * the result is "<b>2</b> . text" with the dot kept.
	 */
	private String fixNumbering(String line) {
		Matcher m = NUM.matcher(line);
		if (m.find()) {
			String num = m.group(1);
			String txt = "";
			txt += "<b>"+num+"</b>";
			if (!m.group().endsWith(" ")) {
				txt += " ";
			}
			txt += line.substring(m.end(1));
			return txt;
			
		} else {
			return line;
		}
	}

	private String makeRefById(int id, String word) {
		return "<a href=\""+"#"+id+"\">"+word+"</a>";
	}
	
	private static final Pattern REF = Pattern.compile(REF_REGEXP);
	private static final String REFWORD_REGEXP = "[^/ ]+";
	private static final Pattern REFWORD = Pattern.compile(REFWORD_REGEXP);
	private static boolean CHECK_REF = false;
	
	/**
	 * Only the first ［…］ on the line is processed. Its contents are split on '/' and spaces, and
	 * each token is linked if it resolves. If the closing bracket is missing, the line is logged
	 * and returned unchanged.
	 */
	private String fixRefInBracket(String line, String dt, int id) {
		int idx = line.indexOf('［');
		if (idx < 0) {
			return line;
		}
		idx++;
		int idx2 = line.indexOf('］', idx);
		if (idx2 < 0) {
			System.err.println("ERROR: "+line);
			return line;
		}
		String ref = line.substring(idx, idx2);
		
		StringBuffer sb = new StringBuffer();
		Matcher m = REFWORD.matcher(ref);
		int k = 0;
		while (m.find()) {
			// Copies separators between tokens, so the bracket text keeps its original spacing and
			// slashes.
			if (k < m.start()) {
				sb.append(ref.substring(k, m.start()));
			}
			
			String word = m.group();
			// ↑ and ↓ link to the neighbouring entry ids, id-1 and id+1.
			if (word.equals(REF_PREV)) {
				sb.append(makeRefById(id-1, REF_PREV));
			} else if (word.equals(REF_NEXT)) {
				sb.append(makeRefById(id+1, REF_NEXT));
			} else {
				Integer bodyId = getBodyId(word); 
				if (bodyId != null) {
					sb.append(makeRefById(bodyId, word));
				} else {
					sb.append(word);
					// With CHECK_REF false, no warnings are printed. When it is on, tokens
					// starting with Gk, -, cf. or a character at or above 0x1000 are not reported.
					if (CHECK_REF && !word.startsWith("Gk") && !word.startsWith("-") && !word.startsWith("cf.") && word.charAt(0) < 0x1000) {
						System.err.println("WARN: cannot find refkey: "+word+" at "+dt);
					}
				}
			}
			k = m.end();
		}
		if (k < ref.length()) {
			sb.append(ref.substring(k));
		}
		
		// idx was advanced past '［' and idx2 points at '］', so both brackets survive the splice.
		return line.substring(0, idx) + sb.toString() + line.substring(idx2);
	}
	
	private static final String PARA_REGEXP = "<p>(<b>)?.+?</p>";
	private static final Pattern PARA = Pattern.compile(PARA_REGEXP);
	
	/**
	 * Once a numbered paragraph (starting with <b>) has been seen, later unnumbered paragraphs get
	 * level 2 and numbered ones level 1. An indent tag is written only when the level changes. For
	 * example, p, numbered p, p gives a single `<indent val="2">` before the third paragraph.
	 */
	private String fixIndent(String line) {
		StringBuffer sb = new StringBuffer();
		
		Matcher m = PARA.matcher(line);
		int idx = 0;
		int indent = 1;
		boolean hasNum = false;
		while (m.find()) {
			if (idx < m.start(0)) {
				sb.append(line.substring(idx, m.start(0)));
			}
			
			if (!hasNum && m.group(1) != null) {
				hasNum = true;
			}
			int newIndent = (hasNum && m.group(1) == null) ? 2: 1;
			
			if (indent != newIndent) {
				sb.append("<indent val=\"");
				sb.append(newIndent);
				sb.append("\">");
				indent = newIndent;
			}
			sb.append(m.group(0));
			idx = m.end(0);
		}
		if (idx < line.length()) {
			sb.append(line.substring(idx));
		}
		
		return sb.toString();
	}
	
	/**
	 * The bracket-only paragraph is folded into the previous one first, so fixIndent does not
	 * count it as a separate paragraph.
	 */
	private String fixEntry(String line) {
		// merge wrongly splitted title
		line = line.replaceFirst("</p><p>(［.+?］</p>)", " $1");
		// add indent
		line = fixIndent(line);
		return line;
	}
	
	/**
	 * The file must begin with a headword line, because a delimiter arriving while sb is null
	 * throws. An entry is printed only when its delimiter is read.
	 */
	private void loadTxt(String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		System.out.println("<html><body>");
		int id = 0;
		int ddidx = 0;
		String dt = "";
		StringBuffer sb = null;
		while ((line = br.readLine()) != null) {
			String trline = line.trim();
			if (trline.isEmpty()) {
				continue;
			}
			
			if (line.equals(ENTRY_DELIM)) {
				sb.append("</dd>");
				System.out.println(fixEntry(sb.toString()));
				sb = null;
				id++;
				if (id % 1000 == 0) {
					System.err.print(".");
				}
			} else 
			// unindented line: headword
			if (line.charAt(0) != ' ') {
				// id is not advanced here; it advances at each delimiter, matching the count from
				// loadHeadwords.
				sb = new StringBuffer();
				sb.append("<dt id=\""+id+"\">");
				dt = trline;
				sb.append(dt);
				sb.append("</dt>");
				
				addKeyHyoki(sb, trline);
				
				sb.append("<dd>");
				ddidx = 0;
			} else {
				// fix leading numbers
				String txt = fixNumbering(trline);
				
				// find refs in brackets
				if (ddidx < 2) { // only first lines
					// ddidx counts body lines since the headword, so brackets are searched only in
					// the first two.
					txt = fixRefInBracket(txt, dt, id);
				}
				txt = fixRef(txt);
				
				sb.append("<p>");
				sb.append(txt);
				sb.append("</p>");
				ddidx++;
			}
			
		}
		System.out.println("</body></html>");
		
		br.close();
		in.close();
		
		System.err.println();
		System.err.println("done. "+id+" entries");
	}
	
	private String fixRef(String line) {
		Matcher m = REF.matcher(line);
		int k = 0;
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			if (k < m.start(1)) {
				sb.append(line.substring(k, m.start(1)));
			}
			String word = m.group(1);
			Integer bodyId = getBodyId(word); 
			if (bodyId != null) {
				sb.append(makeRefById(bodyId, word));
			} else {
				sb.append(word);
			}
			k = m.end(1);
		}
		if (k < line.length()) {
			sb.append(line.substring(k));
		}
		
		line = sb.toString();
		return line;
	}
	
	/**
	 * loadHeadwords must complete before loadTxt, because link resolution reads bodyIdMap.
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			ZephyrUtil.setUTF8Ouput();
			MakeBodyHtml app = new MakeBodyHtml();
			try {
				app.loadHeadwords(args[0]);
				app.loadTxt(args[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("Usage: java MakeBodyHtml SOME_DIR/kenkyusya-lajp.txt");
		}
	}

}
