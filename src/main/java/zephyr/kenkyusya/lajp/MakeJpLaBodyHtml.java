/*
 * Turns a Japanese-Latin text dictionary into an HTML body on standard output, with
 * cross-reference links. loadLAJPBody must run first: it fills latinIdMap from the Latin-Japanese
 * HTML. loadTxt then reads one stream in a fixed order. loadMidashi reads the reading section into
 * kanaMap, and loadBody builds the entry strings and dtIdMap. outBody then rewrites each entry
 * twice. Japanese references become in-page anchors. Latin words inside paragraphs become links
 * into body-lajp.html.
 */
package zephyr.kenkyusya.lajp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.AppendJPKeys;
import zephyr.util.MultiHashMap;
import zephyr.util.ZephyrUtil;

public class MakeJpLaBodyHtml {

	////////////////////////////////////////////////////////////
	// body-lajp.html reading

	private final HashMap<String,Integer> latinIdMap = new HashMap<String,Integer>();
	
	private static final String DT_ID_REGEXP = "<dt id=\"([0-9]+)\">(.+?)</dt>";
	private static final Pattern DT_ID = Pattern.compile(DT_ID_REGEXP);

	/**
	 * These are removed from latinIdMap because the anchors from appendJPref sit inside
	 * paragraphs. appendLArefPara would otherwise link the words "a" and "href" of that markup.
	 */
	private static final String[] TAGNAMES = new String[] { "a", "href" };

	private void loadLAJPBody(String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
		String line;
		int n = 0;
		while( ((line = br.readLine()) != null) ) {
			Matcher m = DT_ID.matcher(line);
			// The break makes this act as an if, so only the first dt on a line is taken and
			// counted.
			while( m.find() ) {
				String dt = m.group(2);
				Integer id = Integer.parseInt(m.group(1));
				// A headword like "amo, amare" yields two keys with the same id. A key that is
				// already present keeps its earlier id.
				for( String key : dt.split(", *")) { // 見出しに複数単語あるケース
					// The key is lowercased so it matches appendLArefPara, which lowercases each
					// word before lookup.
					String key2 = ZephyrUtil.makeKey(ZephyrUtil.hex2uni(key),true).
							      toLowerCase();
					if( !latinIdMap.containsKey(key2) )
						latinIdMap.put(key2, id);
				}
				n++;
				break;
			}
		}
		br.close();
		System.err.println("load "+n+" latin-japanese entries' id");
		for( String t : TAGNAMES ) 
			latinIdMap.remove(t);
	}

	////////////////////////////////////////////////////////////
	// 見だし

	private MultiHashMap<String,String> kanaMap = new MultiHashMap<String,String>();
	private static final String MIDASHI_START = "見だし開始";
	private static final String MIDASHI_END = "見だし終了";

	private static final String NAKAGURO_HALF = "･";
	private static final String NAKAGURO_FULL = "・";

	/**
	 * Seeds fixed readings before loadMidashi adds the ones read from the input file.
	 */
	@SuppressWarnings("unchecked")
	MakeJpLaBodyHtml() {
		kanaMap.put("安楽死","あんらくし");
		kanaMap.put("引力","いんりょく");
		kanaMap.put("運命","うんめい");
		kanaMap.put("遠慮","えんりょ");
		kanaMap.put("顔料","がんりょう");
		kanaMap.put("緩和","かんわ");
		kanaMap.put("吟味","ぎんみ");
		kanaMap.put("金利","きんり");
		kanaMap.put("軍服","ぐんぷく");
		kanaMap.put("訓練","くんれん");
		kanaMap.put("権力","けんりょく");
		kanaMap.put("言論","げんろん");
		kanaMap.put("山脈","さんみゃく");
		kanaMap.put("人類学","じんるいがく");
		kanaMap.put("神話","しんわ");
		kanaMap.put("寸法","すんぽう");
		kanaMap.put("全力","ぜんりょく");
		kanaMap.put("洗練","せんれん");
		kanaMap.put("増大","ぞうだい");
		kanaMap.put("担保","たんぽ");
		kanaMap.put("暖炉","だんろ");
		kanaMap.put("陳列","ちんれつ");
		kanaMap.put("連れる","つれる");
		kanaMap.put("天文学","てんもんがく");
		kanaMap.put("電話","でんわ");
		kanaMap.put("貪欲","どんよく");
		kanaMap.put("難民","なんみん");
		kanaMap.put("任命","にんめい");
		kanaMap.put("年齢","ねんれい");
		kanaMap.put("反論","はんろん");
		kanaMap.put("貧乏","びんぼう");
		kanaMap.put("分別","ふんべつ");
		kanaMap.put("分裂","ぶんれつ");
		kanaMap.put("弁論","べんろん");
		kanaMap.put("万年筆","まんねんひつ");
		kanaMap.put("民族","みんぞく");
		kanaMap.put("群れ","むれ");
		kanaMap.put("綿密","めんみつ");
		kanaMap.put("問題","もんだい");
		kanaMap.put("和らげる","やわらげる");
		kanaMap.put("揺れる","ゆれる");
		kanaMap.put("弱る","よわる");
		kanaMap.put("乱用","らんよう");
		kanaMap.put("倫理","りんり");
		kanaMap.put("連絡","れんらく");
		kanaMap.put("論理","ろんり");
		kanaMap.put("湾","わん");
	}

	/**
	 * The first line must equal MIDASHI_START, or this throws. Only lines with exactly two
	 * tab-separated fields are kept. Stopping at MIDASHI_END leaves the reader at the body for
	 * loadBody.
	 */
	private void loadMidashi( BufferedReader br ) throws Exception {
		String line = br.readLine();
		if( !(MIDASHI_START.equals(line)) )
			throw new Exception("missing "+MIDASHI_START);
		while( ((line = br.readLine()) != null) ) {
			if( line.equals(MIDASHI_END) )
				break;
			String[] words = line.trim().split("\t");
			if( words.length == 2 ) {
				kanaMap.put(words[0],words[1]);
				// A headword written with the half-width dot is also stored with the full-width
				// dot, so either spelling finds the reading.
				if( words[0].contains(NAKAGURO_HALF) )
					kanaMap.put(words[0].replace(NAKAGURO_HALF,NAKAGURO_FULL),words[1]);
			}
		}
		System.err.println("load "+kanaMap.size()+" kana entries");
	}
	
	////////////////////////////////////////////////////////////
	// JPLA text 1st pass

	private final LinkedList<String> entries = new LinkedList<String>();
	private static final String ENTRY_DELIM = "======";
	private final HashMap<String,Integer> dtIdMap = new HashMap<String,Integer>();
	
	/**
	 * Ids count headwords from 0 in file order and become the anchor ids. dtIdMap keeps the first
	 * id of a repeated headword, so references point at its first occurrence.
	 */
	private void loadBody( BufferedReader br ) throws Exception {
		StringBuffer sb = new StringBuffer();
		String line;
		int id = 0;
		while( ((line = br.readLine()) != null) ) {
			if( line.trim().isEmpty() ) 
				continue;
			else if( line.equals(ENTRY_DELIM) ) {
				// entry delimiter
				sb.append("</dd>");
				// An entry is stored only when a delimiter line closes it.
				entries.add(sb.toString());
				sb = null;
				sb = new StringBuffer();
			} else if( line.charAt(0) != ' ' ) {
				// entry key
				String dt = line.trim();
				LinkedList<String> kanaList = kanaMap.getWithoutNull(dt);
				sb.append("<dt id=\"");
				sb.append(id);
				if( !dtIdMap.containsKey(dt) )
					dtIdMap.put(dt, id);
				id++;
				sb.append("\">");
				sb.append(dt);
				for( String kana : kanaList ) {
					sb.append("【");
					sb.append(kana);
					sb.append("】");
				}
				sb.append("</dt>");
				// With no listed reading, makeKana may supply one as a key element. If it gives
				// none, a warning is printed unless the headword already starts with kana.
				if( kanaList.isEmpty() ) {
					String kana = AppendJPKeys.makeKana(dt);
					if( kana != null ) {
						sb.append("<key type=\"かな\">");
						sb.append(kana);
						sb.append("</key>");
					} else if( !AppendJPKeys.isKana(dt.charAt(0)) ) {
						System.err.println("WARN: missing kana: "+dt);
					}
				}
				sb.append("<dd>");
			} else {
				// line of entry value
				sb.append("<p>");
				sb.append(line.trim());
				sb.append("</p>");
			}
		}
	}
	
	////////////////////////////////////////////////////////////
	// JPLA text 2nd pass

	private static final String JPREF_REGEXP = "(⇒(.+?)．)|(\\(＝(.+?)\\))";
	/**
	 * Group 2 holds the text between ⇒ and ．, and group 4 the text inside (＝ ). Only one of them
	 * is set per match.
	 */
	private static final Pattern JPREF = Pattern.compile(JPREF_REGEXP);
	private static final String JPREFWORD_REGEXP = "([^, ]+)";
	private static final Pattern JPREFWORD = Pattern.compile(JPREFWORD_REGEXP);

	/**
	 * Links each comma- or space-separated word of refs that is a known headword and copies the
	 * separators as they are. For example, "A, B" with A at id 5 becomes "<a href="#5">A</a>, B".
	 */
	private void appendJPref( StringBuffer sb, String refs ) {
		Matcher m = JPREFWORD.matcher(refs);
		int idx = 0;
		while( m.find() ) {
			if( idx < m.start(1) )
				sb.append(refs.substring(idx,m.start(1)));
			String word = m.group(1);
			Integer id = dtIdMap.get(word);
			if( id != null )
				sb.append(String.format("<a href=\"#%d\">%s</a>",id,word));
			else
				sb.append(word);
			idx = m.end(1);
		}
		if( idx < refs.length() )
			sb.append(refs.substring(idx));
	}

	private String appendJPref( String line ) {
		StringBuffer sb = new StringBuffer();
		
		Matcher m = JPREF.matcher(line);
		int idx = 0;
		while( m.find() ) {
			// Only the inner group is rewritten, so the ⇒ and ． or the parentheses are copied as
			// plain text.
			int gno = (m.group(1)!=null) ? 2 : 4;
			if( idx < m.start(gno) )
				sb.append(line.substring(idx,m.start(gno)));
			appendJPref(sb,m.group(gno));
			idx = m.end(gno);
		}
		if( idx < line.length() )
			sb.append(line.substring(idx));
		
		return sb.toString();
	}

	private static final Pattern LAREF = Pattern.compile("([a-zA-Z]+)");
	private static final String PARA_REGEXP = "<p>(.+?)</p>";
	
	private void appendLArefPara( StringBuffer sb, String para ) {
		Matcher m = LAREF.matcher(para);
		int idx = 0;
		while( m.find() ) {
			if( idx < m.start(1) )
				sb.append(para.substring(idx,m.start(1)));
			String word = m.group(1);
			String key = word.toLowerCase();
			Integer id = latinIdMap.get(key);
			if( id != null )
				sb.append(String.format("<a href=\"body-lajp.html#%d\">%s</a>",id,word));
			else
				sb.append(word);
			idx = m.end(1);
		}
		if( idx < para.length() )
			sb.append(para.substring(idx));
	}

	private static final Pattern PARA = Pattern.compile(PARA_REGEXP);
	/**
	 * Only text inside <p> elements is scanned, so the dt id attributes and the headword itself
	 * are never linked.
	 */
	private String appendLAref( String line ) {
		StringBuffer sb = new StringBuffer();
		
		Matcher m = PARA.matcher(line);
		int idx = 0;
		while( m.find() ) {
			if( idx < m.start(1) )
				sb.append(line.substring(idx,m.start(1)));
			appendLArefPara(sb,m.group(1));
			idx = m.end(1);
		}
		if( idx < line.length() )
			sb.append(line.substring(idx));
		
		return sb.toString();
	}

	private void outBody() {
		for( String line : entries ) {
			// Japanese references are linked first, then Latin words. That is why TAGNAMES were
			// removed from latinIdMap.
			System.out.println(appendLAref(appendJPref(line)));
		}
		System.err.println("done. "+entries.size()+" entries");
	}

	/**
	 * latinIdMap must already be loaded, since outBody reads it. The html and body tags bracket
	 * all entry output.
	 */
	private void loadTxt( String filename ) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
		
		System.out.println("<html><body>");
		loadMidashi(br);
		loadBody(br);
		br.close();
		outBody();
		System.out.println("</body></html>");
	}

	////////////////////////////////////////////////////////////
	
	public static void main( String[] args ) {
		if( args.length >= 2 ) {
			MakeJpLaBodyHtml app = new MakeJpLaBodyHtml();
			try {
				ZephyrUtil.setShiftJisOuput();
				app.loadLAJPBody(args[1]);
				app.loadTxt(args[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("Usage: java MakeJpLaBodyHtml kenkyusya-jpla.txt body-lajp.html");
		}
	}

}
