package zephyr.iwanami.koujien;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.iwanami.koujien.Util.Lemma;
import zephyr.util.Counter;
import zephyr.util.DiffUtil;
import zephyr.util.DiffUtil.Diff;
import zephyr.util.DiffUtil.Operation;
import zephyr.util.EBWinMap;
import zephyr.util.MultiTreeMap;

/**
 * Merges two koujien body html files (koujien5.html and koujien6.html) to show difference.
 */

public class MergeBody {
	private final DicBody koujien5;
	private final DicBody koujien6;
	
	private final EBWinMap gaijiMap;
	
	private static final Pattern A_HREF = Pattern.compile("<a href=\"(.+?)\">(.+?)</a>");
	private static final char A_START = 0xE000;
	private static final char A_END = 0xE001;
	private static final char SUB_START = 0xE002;
	private static final char SUB_END = 0xE003;
	private static final char SUP_START = 0xE004;
	private static final char SUP_END = 0xE005;
	private static final char BR = 0xE006;
	private static final char B_START = 0xE007;
	private static final char B_END = 0xE008;
	private final LinkedList<String> arefList = new LinkedList<String>(); 
	
	private static final Pattern SUB = Pattern.compile("<sub>(.+?)</sub>");
	private static final Pattern KANADIFF = Pattern.compile("<b>\\{</b>5 [あいうえおつやゆよわ]<b>\\}</b><b>\\{</b>6 ([ぁぃぅぇぉっゃゅょゎ])<b>\\}</b>");
	private int kan56fix = 0;
	private int nSub = 0;
	
	private static final Pattern DIFF56 = Pattern.compile("<b>\\{</b>([56][+\\-]?) (.+?)<b>\\}</b>");
	private int diff6drop = 0;
	private int diff6add = 0;
	private int diff56change = 0;
	private int[] diffcnt = new int[2];
	
	/**
	 * Matches a kanji followed by one inserted or deleted hiragana and then 1-2 more hiragana.
	 */
	private static final Pattern KANJI_KANA = Pattern.compile("[\\u3400-\\u9F00]<b>\\{</b>6[\\+\\-] [ぁ-ん]<b>\\}</b>[ぁ-ん]{1,2}");
	private final Counter<String> kanjiKanaCounter = new Counter<String>();
	private int kanjiKanaAdd = 0;
	
	private static final Pattern BR_HREF_ADD = Pattern.compile("<b>\\{</b>6\\+ <br><a[^>]+>.+?</a><b>\\}</b>");
	private int brHrefAdd = 0;
	
	private int nHanZen = 0;
	private int nZenHan = 0;
	private final DiffUtil diff = new DiffUtil();
	
	private int ndd = 0;
	private int nddchanged = 0;
	private int nhitotsu = 0;
	private int nbar5 = 0;
	private int nbar6 = 0;
	
	public MergeBody() throws Exception{
		koujien5 = new DicBody("koujien5.html");
		koujien6 = new DicBody("koujien6.html");
		gaijiMap = new EBWinMap("KOJIEN-gaiji.txt");
	}

	/**
	 * Heuristically look for lemma in lemmas.
	 * @param lemma
	 * @param lemmas
	 * @param idx
	 * @return if not found, idx. If found, index of found lemma in lemmas (may not be idx).
	 */
	private int findLemmaIdx(String lemma, ArrayList<String> lemmas, int idx){
		String l = lemmas.get(idx);
		if (l.equals(lemma)) return idx;
		// search next/prev 1000 lemmas
		for(int i = 1; i < 1000; i++){
			int k = idx + i;
			if(k < lemmas.size() && lemmas.get(k).equals(lemma)) return k;
			k = idx - i;
			if(k >= 0 && lemmas.get(k).equals(lemma)) return k;
		}
		System.err.println("cannot find " + lemma + ", idx=" + idx);
		return idx;
	}
	
	private String normKana(String kana){
		return kana.replace("‐", "");
	}
	private String normHyoki(String hyoki){
		if(hyoki != null && hyoki.startsWith("○")){
			return hyoki.substring(1);
		}
		return hyoki;
	}
	
	/**
	 * Drop hiragana/katakana
	 * @param txt
	 * @return
	 */
	private String dropKana(String txt){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < txt.length(); i++){
			char c = txt.charAt(i);
			// Drops everything from ぁ (U+3041) to ヾ (U+30FE), covering both hiragana and katakana.
			if(c < 'ぁ' || 'ヾ' < c){
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private String kanaDiff(String hyoki, String kana1, String kana2){
		// Only same-length readings are compared char by char. Otherwise the result is empty.
		if(kana1.length() != kana2.length()) return "";
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < kana1.length(); i++){
			char c1 = kana1.charAt(i);
			char c2 = kana2.charAt(i);
			if(c1 != c2){
				if(sb.length() > 0) sb.append(", ");
				int d = c1 - c2;
				// Katakana sits 0x60 above hiragana, e.g. 'カ' (0x30AB) - 'か' (0x304B) = 0x60,
				// which is reported as 片カ→平か.
				if(d == 'ア' - 'あ'){
					sb.append(String.format("片%c→平%c", c1,c2));
				}else if(-d == 'ア' - 'あ'){
					sb.append(String.format("平%c→片%c", c1,c2));
				}else{
					sb.append(String.format("%c(x%X)→%c(x%X)", c1,(int)c1,c2,(int)c2));
				}
			}
		}
		if(hyoki.matches("[\\x00-\\x7F]+")){ // ASCII only
			sb.append("\n\t\t##eng. " + hyoki + " " + kana1 + "→" + kana2 + " [" + sb.toString() + "]");
		}
		return sb.toString();
	}
	
	/**
	 * Each tag becomes one private-use char (U+E000..U+E008) so the character diff never splits a
	 * tag. Link targets are queued in arefList in order; the list is cleared on every call, so
	 * only the most recent line's targets remain, and diffDD queues them again for afterDiff.
	 */
	private String prepareDiff(String line){
		arefList.clear();
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while(i < line.length()){
			String sub = line.substring(i);
			if(sub.startsWith("&#x")){ // gaiji
				// Each reference is read up to its ';' and becomes one char, so the diff compares
				// a gaiji as a single unit.
				int semicolon = line.indexOf(';', i);
				int code = Integer.parseInt(line.substring(i + 3, semicolon), 16);
				sb.append((char)code);
				i = semicolon + 1;
			}else if(sub.startsWith("<a ")){
				Matcher m = A_HREF.matcher(sub);
				m.find();
				arefList.add(m.group(1));
				sb.append(A_START);
				sb.append(m.group(2));
				sb.append(A_END);
				i += m.end();
			}else if(sub.startsWith("<su")){
				// "<sub>" and "<sup>" are both 5 chars, so one advance fits both; the 4th char
				// picks which one.
				if(line.charAt(i + 3) == 'b'){
					sb.append(SUB_START);
				}else{
					sb.append(SUP_START);
				}
				i += 5;
			}else if(sub.startsWith("</su")){
				if(line.charAt(i + 4) == 'b'){
					sb.append(SUB_END);
				}else{
					sb.append(SUP_END);
				}
				i += 6;
			}else if(sub.startsWith("<br>")){
				sb.append(BR);
				i += 4;
			}else if(sub.startsWith("<b>")){
				sb.append(B_START);
				i += 3;
			}else if(sub.startsWith("</b>")){
				sb.append(B_END);
				i += 4;
			}else{
				sb.append(line.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}
	
	private String afterDiff(String line){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < line.length(); i++){
			int code = line.charAt(i);
			switch (code) {
			case A_START:
				sb.append("<a href=\"");
				sb.append(arefList.poll());
				sb.append("\">");
				break;
			case A_END:
				sb.append("</a>");
				break;
			case SUB_START:
				sb.append("<sub>");
				break;
			case SUB_END:
				sb.append("</sub>");
				break;
			case SUP_START:
				sb.append("<sup>");
				break;
			case SUP_END:
				sb.append("</sup>");
				break;
			case BR:
				sb.append("<br>");
				break;
			case B_START:
				sb.append("<b>");
				break;
			case B_END:
				sb.append("</b>");
				break;
			default:
				// Chars in U+A000..U+F5FF are written back as gaiji references. The U+E000..U+E008
				// markers also fall in this range, so they must stay as switch cases ahead of this
				// default.
				if(0xA000 <= code && code <= 0xF5FF){
					sb.append(String.format("&#x%X;", code)); // back to &#x
				}else{
					sb.append((char)code);
				}
			}
		}
		return sb.toString();
	}
	
	private void fixKanaDiff1(StringBuilder sb, String sub){
		int idx = 0;
		// Inside a subscript, a 5th-edition full-size kana replaced by the matching small kana
		// collapses to the small kana alone.
		Matcher m = KANADIFF.matcher(sub);
		while(m.find()){
			if(idx < m.start()){
				sb.append(sub.substring(idx, m.start()));
			}
			sb.append(m.group(1));
			idx = m.end();
			kan56fix++;
		}
		if(idx < sub.length()){
			sb.append(sub.substring(idx));
		}
	}
	
	private String dropDiffInSub(String diffline){
		//e.g.,  おうなりゅうけい3【
		//<sub><b>{</b>5 〈王女竜28〉<b>}</b></sub><b>{</b>6+ る<b>}</b><b>{</b>6+ <sup>77</sup><b>}</b><b>{</b>6+ 〉<b>}</b><br>...
		// <b>{</b>5 〈王女竜28〉<b>}</b></sub><b>{</b>6+ る<b>}</b>
		StringBuilder sb = new StringBuilder();
		int idx = 0;
		Matcher m = SUB.matcher(diffline);
		while(m.find()){
			if(idx < m.start(1)){
				sb.append(diffline.substring(idx, m.start(1)));
			}
			fixKanaDiff1(sb, m.group(1));
			idx = m.end(1);
			nSub++;
		}
		if(idx < diffline.length()){
			sb.append(diffline.substring(idx));
		}
		return sb.toString();
	}
	
	/**
	 * Count 6+/6-/6/ lines.
	 * @param diffline
	 * @return [(6+ or 6- or 6 of lines), total length of lines inserted/removed/changed]
	 */
	private int[] diffCount(String diffline){
		Matcher m = DIFF56.matcher(diffline);
		int ndiff = 0;
		int difflen = 0;
		while(m.find()){
			// "5" segments match DIFF56 and add to the length, but not to the count.
			switch(m.group(1)){
			case "6-":
				diff6drop++;
				ndiff++;
				break;
			case "6":
				diff56change++;
				ndiff++;
				break;
			case "6+":
				diff6add++;
				ndiff++;
				break;
			}
			difflen += m.group(2).length();
		}
		diffcnt[0] = ndiff;
		diffcnt[1] = difflen;
		// The same shared array is returned and overwritten by every call, so read it before the
		// next call.
		return diffcnt;
	}
	
	/**
	 * Count number of lines split by <br>.
	 * Ignores diffs for <br><a href...</a>, which is for dictionary-wide indices.
	 * e.g,
	 * <a href="#HIYAKU_551967">飛躍</a>}</b><br><a href="#HIYAKU_551965">ひやく【飛躍】</a>}</b><b>{</b>6+ <br><a href="#HIYAKU_551967">飛躍</a>}</b><br><a href="#HIYAKU_551964">ひやく【飛躍】</a><b>
	 * Strings look like lines, but they are just indices.
	 * @param line
	 * @return
	 */
	private int lineCount(String line){
		// Index links after a <br> look like extra lines, so they are removed before counting.
		line = line.replaceAll("<br>[&#x0-9A-F;]*<a [^>]+>.+?</a>",""); //hack for dictionary index
		// split drops trailing empty strings, so an empty or tag-only line still counts as 1.
		return line.split("<br>").length;
	}
	
	private int diffLineCount(String line1, String line2){
		return lineCount(line2) - lineCount(line1);
	}
	
	private void kanjiKanaAddCount(String diffline){
		Matcher m = KANJI_KANA.matcher(diffline);
		while(m.find()){
			kanjiKanaCounter.add(m.group());
			kanjiKanaAdd++;
		}
	}
	private void brHrefAddCount(String diffline){
		Matcher m = BR_HREF_ADD.matcher(diffline);
		while(m.find()){
			brHrefAdd++;
		}
	}
	
	/**
	 * 
	 * @param dd1 dd of the 5th edition
	 * @param dd2 dd of the 6th edition
	 * @return diff html
	 */
	private String diffDD(String dd1, String dd2){
		ndd++;
		if(dd1.equals(dd2)) return dd1;
		String dd1x = prepareDiff(dd1);
		LinkedList<String> aref5 = new LinkedList<String>(arefList);
		String dd2x = prepareDiff(dd2);
		LinkedList<String> aref6 = new LinkedList<String>(arefList);
		// diff_main(string1, string2)
		LinkedList<Diff> diffs = diff.diff_main(dd1x, dd2x);
		// Each link takes its target from the edition its text comes from, an unchanged one from
		// the 6th, in the order afterDiff pops them. The steps below drop no link.
		arefList.clear();
		for(Diff d : diffs){
			for(char c : d.text.toCharArray()){
				if(c == A_START){
					String aref = (d.operation == Operation.INSERT) ? null : aref5.poll();
					arefList.add((d.operation == Operation.DELETE) ? aref : aref6.poll());
				}
			}
		}
		int idx = 0;
		Diff prev = null;
		while(idx < diffs.size()){
			Diff d = diffs.get(idx);
			// A removed element shifts the list left, so idx is left as is to visit the next one.
			if(d.text.trim().isEmpty() && d.operation != Operation.EQUAL){ // delete white space-only diff
				diffs.remove(idx);
			}else if(d.text.equals("つ") && d.operation == Operation.INSERT && idx > 0 && prev.text.endsWith("一") && prev.operation == Operation.EQUAL){
				// change 一つ addition to no change
				d.operation = Operation.EQUAL;
				nhitotsu++;
				idx++;
			}else if(d.operation == Operation.INSERT && prev != null && prev.operation == Operation.DELETE){
				if(d.text.matches("[0-9]+") && d.text.length() == prev.text.length()){ // digit change -> no change
					diffs.remove(idx-1);
					d.operation = Operation.EQUAL;
				}else if(prev.text.matches("[0-9]+") && d.text.length() == prev.text.length()){ // digit change -> no change
					diffs.remove(idx-1);
					d.operation = Operation.EQUAL;
				}else if(d.text.matches("[\\- -~カ]") && prev.text.matches("[‐\\uFF00-\\uFF5Eヵ]")){ // ASCII H or Zen change -> no change
					diffs.remove(idx-1);
					d.operation = Operation.EQUAL;
					nHanZen++;
				}else if(prev.text.matches("[\\- -~]") && d.text.matches("[‐\\uFF00-\\uFF5E]")){ // ASCII H or Zen change -> no change
					diffs.remove(idx-1);
					d.operation = Operation.EQUAL;
					nZenHan++;
				}else if(d.text.matches("[\\uA000-\\uF5FF]") && prev.text.matches("[\\uA000-\\uF5FF]")){ // gaiji
					// Gaiji codes are looked up as 4-digit uppercase hex. Two codes count as equal
					// only when both map to the same non-null text.
					String gaiji1 = gaijiMap.replace(String.format("%04X", (int)prev.text.charAt(0)));
					String gaiji2 = gaijiMap.replace(String.format("%04X", (int)d.text.charAt(0)));
					if(gaiji1 != null && gaiji1.equals(gaiji2)){ // same gaiji -> no change
						diffs.remove(idx-1);
						d.operation = Operation.EQUAL;
					}else{
						prev = d;
						idx++;
					}
				}else if(prev.text.equals("―")){
					// bar (―) deleted from the 5th edition -> treat as no change
					diffs.remove(idx-1);
					d.operation = Operation.EQUAL;
					nbar5++;
				}else if(d.text.equals("―")){
					// bar (―) inserted in the 6th edition -> treat as no change
					diffs.remove(idx);
					prev.operation = Operation.EQUAL;
					nbar6++;
				}else{
					prev = d;
					idx++;
				}
			}else{
				prev = d;
				idx++;
			}
		}
		// no difference?
		boolean bAllEQ = true;
		for(Diff d : diffs){
			if(d.operation != Operation.EQUAL){
				bAllEQ = false;
				break;
			}
		}
		if(bAllEQ) return dd2; // no difference
		StringBuilder sb = new StringBuilder();
		Operation prevOpe = null;
		for(int i = 0; i < diffs.size(); i++){
			Diff d = diffs.get(i);
			switch(d.operation){
			// Markup: "{6" marks a replacement that follows a deletion, "{6+" a pure insertion,
			// "{5" a deletion followed by an insertion, and "{6-" a pure deletion. DIFF56 and the
			// counters rely on these exact prefixes.
			case INSERT :
				if(prevOpe == Operation.DELETE){ // insert after delete: replace <b>{</b>5
					sb.append("<b>{</b>6 ");
				}else{
					sb.append("<b>{</b>6+ ");
				}
    			sb.append(d.text);
    			sb.append("<b>}</b>");
    			break;
			case DELETE :
				Operation nextOpe = (i < diffs.size() - 1) ? diffs.get(i + 1).operation : null;
				if(nextOpe == Operation.INSERT){
					sb.append("<b>{</b>5 ");
				}else{
					sb.append("<b>{</b>6- ");
				}
    			sb.append(d.text);
    			sb.append("<b>}</b>");
    			break;
			case EQUAL:
  			    sb.append(d.text);
				break;
			}
			prevOpe = d.operation;
		}
		String diffline = afterDiff(sb.toString());
		diffline = dropDiffInSub(diffline);
		kanjiKanaAddCount(diffline);
		brHrefAddCount(diffline);
		return diffline;
	}
	
	/**
	 * Length exluding tags
	 * @param line
	 * @return
	 */
	private int normlen(String line){
		return line.replaceAll("<[^>]+>","").length();
	}
	
	private void dumpKanjiKanaMap(){
		HashMap<String,Integer> kanaMap = kanjiKanaCounter.map();
		MultiTreeMap<Integer,String> kanaSorted = kanjiKanaCounter.sort();

		Counter<Character> topMap = new Counter<Character>();
		for(String key: kanaMap.keySet()){
			topMap.add(key.charAt(0));
		}
		MultiTreeMap<Integer,Character> sortedTop = topMap.sort();
		for(Integer n: sortedTop.keySet()){
			LinkedList<Character> chars = sortedTop.getList(n);
			char prevc = ' ';
			for(char c: chars){
				for(Integer k: kanaSorted.keySet()){
					// The scan stops at the first count below 10.
					if(k < 10) break;
					LinkedList<String> l = kanaSorted.getList(k);
					for(String txt: l){
						// only the first entry for each leading character is printed
						if(txt.charAt(0) == c && prevc != c){
							System.err.println(c);
							prevc = c;
							System.err.println("\t" + k + "\t" + txt.replaceAll("<[^>]+>", ""));
						}
					}
				}
			}
		}

	}
	
	private void merge() throws IOException{
		System.out.println("<html><body>");
		ArrayList<String> lemmas5 = koujien5.getLemmas();
		ArrayList<String> lemmas6 = koujien6.getLemmas();
		ArrayList<String> dd5 = koujien5.getDD();
		ArrayList<String> dd6 = koujien6.getDD();
		int idx5 = 0;
		int idx6 = 0;
		int n = 0;
		int del6 = 0;
		int add6 = 0;
		HashSet<String> ignore = new HashSet<String>();
		// When one list runs out, the rest of the other is taken as deleted or added.
		while(idx5 < lemmas5.size() || idx6 < lemmas6.size()){
			String l5 = idx5 < lemmas5.size() ? lemmas5.get(idx5) : null;
			String l6 = idx6 < lemmas6.size() ? lemmas6.get(idx6) : null;
			n++;
			if(l5 != null && !koujien6.hasLemma(l5)){ // deleted in 6
				Lemma l5x = new Lemma(l5);
				// A 5th-edition heading prefixed with ○ is linked to the 6th-edition lemma without
				// it. That lemma is recorded in ignore so it prints nothing when reached as an
				// addition.
				if(l5x.hyoki != null && l5x.hyoki.startsWith("○")){
					String l6hyoki = l5x.hyoki.substring(1);
					String v = koujien6.getKana(l6hyoki);
					if(v != null){
						String l6lemma = v + "【" + l6hyoki + "】";
						System.out.println("<dt>" + l5 + "</dt><dd><p>→6 " + l6lemma + "</p><p>[5] " + dd5.get(idx5) + "</p></dd>");
						ignore.add(l6lemma);
						idx5++;
						continue;
					}
				}
				if(koujien6.getHyoki(l5x.kana) == null && koujien6.getKana(l5x.hyoki) == null){
					System.out.println("<dt title=\"" + l5 + " ▼6版削除\">" + l5 + "</dt><dd><p><b>6版削除</b></p><p>" + dd5.get(idx5) + "</p></dd>");
					del6++;
				}
				idx5++;
			}else if(l6 != null && !koujien5.hasLemma(l6)){ // added in 6
				Lemma l6x = new Lemma(l6);
				String v = koujien5.getHyoki(l6x.kana);
				if(v != null){
					if(koujien6.getHyoki(l6x.kana) != null){ // v is reading or Alphabet for Translation, as well as Hyoki
						System.out.println("<dt>" + l6 + "</dt><dd><p>" + l6 + "←5【" + v + "】</p><p>[6] " + dd6.get(idx6) + "</p></dd>");
					}else{
				        System.out.println("<dt title=\"" + l6 + " - 6版追加?\">" + l6 + "</dt><dd><p><b>6版追加?</b></p><p>" + dd6.get(idx6) +"</p></dd>");
				    }
				}else{
					v = koujien5.getKana(l6x.hyoki);
					if(v != null){ // change kana
						if(normKana(v).equals(normKana(l6x.kana))){
							System.out.println("<dt>" + l6 + "</dt><dd><p>←5（" + v + "）</p><p>[6] " + dd6.get(idx6) + "</p></dd>");
						}else{
							System.out.println("<dt>" + l6 + "</dt><dd><p>←5（" + v + "）" + kanaDiff(l6x.hyoki, v, l6x.kana) + "</p><p>[6] " + dd6.get(idx6) + "</p></dd>");
						}
					}else if(ignore.contains(l6)){
						// nop
					}else{
				        System.out.println("<dt title=\"" + l6 + " ★6版追加\">" + l6 + "</dt><dd><p><b>6版追加</b></p><p>" + dd6.get(idx6) +"</p></dd>");
					}
				}
                // Also counted when the lemma is in ignore and nothing was printed.
                add6++;
                idx6++;
			}else if(l6 == null){ // already compared with its 6th-edition entry
				idx5++;
			}else { // for heading like 「あ」, same word in same kana may appear in different order (eg, 「あき ～」)
				idx5 = findLemmaIdx(l6, lemmas5, Math.min(idx5, lemmas5.size() - 1));
				String line5 = dd5.get(idx5);
				String line6 = dd6.get(idx6);
				String diff = diffDD(line5, line6);
				int[] ndiff = diffCount(diff);
				if(ndiff[0] > 0){
					nddchanged++;
					System.out.print("<dt>" + l6 + " *" + ndiff[0]);
				}else{
					System.out.print("<dt>" + l6);
				}
				int diffLine = diffLineCount(line5, line6);
				if(diffLine > 0){
					System.out.print(" L+" + diffLine);
				}else if(diffLine < 0){
					System.out.print(" L" + diffLine);
				}
				System.out.print("</dt><dd>");
				int len5 = normlen(line5);
				int len6 = normlen(line6);
				// The diff is shown with both full texts when more than 3 segments cover over half
				// of the 6th-edition text, e.g. 60 changed chars of 100 gives 60 > 50.
				if(ndiff[0] > 3 && (100 * ndiff[1] / normlen(line6)) > 50){
					// display dd5/dd6 and diff
					System.out.println("<p>" + diff + "</p>"); // diff with &#x
					System.out.println("<p>- - - - - -</p>");
					System.out.println("<p>[5] " + line5 + "</p>");
					System.out.println("<p>[6] " + line6 + "</p></dd>");
				}else if((len5 > 100 && len5 > 2 * len6) || (len6 > 100 && len6 > 2 * len5)){
					// too long. display dd5 and dd6
					System.out.println("<p>[5] " + line5 + "</p>");
					System.out.println("<p>[6] " + line6 + "</p></dd>");
				}else{
					System.out.println("<p>" + diff + "</p></dd>");
				}
				idx5++;
				idx6++;
			}
		}
		System.out.println("</body></html>");
		System.err.println("made " + n + " lemmas, del6=" + del6 + ", add6=" + add6);
		System.err.println("ndd=" + ndd + ", nddchanged=" + nddchanged);
		System.err.println("diff6drop=" + diff6drop + ", diff6add=" + diff6add+ ", diff56change=" + diff56change);
		System.err.println("nHanZen=" + nHanZen + ", nZenHan=" + nZenHan+ ", nhitotsu=" + nhitotsu+ ", nSub=" + nSub+ ", kana56fix=" + kan56fix+ ", kanjiKanaAdd=" + kanjiKanaAdd + ", nbar5=" + nbar5 + ", nbar6=" + nbar6 + ", brHrefAdd=" + brHrefAdd);
		
		dumpKanjiKanaMap();

	}
	
	public static void main(String[] args) throws Exception{
		MergeBody app = new MergeBody();
		app.merge();
	}

}
