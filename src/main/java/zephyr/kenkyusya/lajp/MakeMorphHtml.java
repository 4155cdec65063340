/*
 * Writes an HTML page of Latin word forms to standard output. Each line of the morphology file
 * becomes a dt holding the form and a dd. The dd holds links to Latin-Japanese entries and to
 * dictionary entries, then the grammatical description with its abbreviations replaced. makeMorph
 * fixes the order: loadLajpBody fills bodyIdMap, loadWhitackerDict fills dictIdMap and depSet, and
 * only then does loadMorph stream the morphology lines. Progress and counts go to standard error.
 */
package zephyr.kenkyusya.lajp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.MultiHashMap;
import zephyr.util.ZephyrUtil;

public class MakeMorphHtml {

	////////////////////////////////////////////////////////////
	private final MultiHashMap<String,String> dictIdMap = new MultiHashMap<String,String>();
	/**
	 * Holds headwords whose dictionary line contains DEP". For these, findFromBody also tries the
	 * lemma with "r" appended.
	 */
	private final HashSet<String> depSet = new HashSet<String>();
	/**
	 * Maps a Latin headword key to every body entry id carrying it.
	 */
	private final MultiHashMap<String,String> bodyIdMap = new MultiHashMap<String,String>();
	////////////////////////////////////////////////////////////

	private static final String DT_ID_REGEXP = "<dt id=\"([0-9]+)\">(.+?)</dt>";
	private static final Pattern DT_ID = Pattern.compile(DT_ID_REGEXP);

	private void loadLajpBody( String bodyFile ) throws Exception {
		InputStream in = new FileInputStream(new File(bodyFile));
		BufferedReader br = new BufferedReader(new InputStreamReader(in,"Windows-31J"));
		String line;
		while( ((line = br.readLine()) != null) ) {
			Matcher m = DT_ID.matcher(line);
			if( m.find() ) {
				String dt  = ZephyrUtil.hex2uni(m.group(2));
				// A headword can list several forms separated by commas; each gets its own key.
				for( String word : dt.split(", *") ) {
					String key = ZephyrUtil.makeKey(word,true);
					bodyIdMap.put(key, m.group(1));
				}
			}
		}
		br.close();
		System.err.println("loaded "+bodyIdMap.size()+" entries from "+bodyFile);
	}

	////////////////////////////////////////////////////////////
	
	private static final String DICT_ENT_REGEXP = "<dt id=\"([0-9]+)\">(.+?)\\*</dt>";
	/**
	 * Only entries whose headword ends in * match, and the * is left out of group 2.
	 */
	private static final Pattern DICT_ENT = Pattern.compile(DICT_ENT_REGEXP);

	private void loadWhitackerDict( String dictFile ) throws Exception {
		InputStream in = new FileInputStream(new File(dictFile));
		BufferedReader br = new BufferedReader(new InputStreamReader(in,"ASCII"));
		String line;
		while( ((line = br.readLine()) != null) ) {
			Matcher m = DICT_ENT.matcher(line);
			if( m.find() ) {
				String dt = m.group(2);
				dictIdMap.put(dt,m.group(1));
				if( line.contains("DEP\"") )
					depSet.add(dt);
			}
		}
		br.close();
		System.err.println("loaded "+dictIdMap.size()+" entries from "+dictFile);
	}

	////////////////////////////////////////////////////////////
	
	private static final String MORPHKEY_REGEXP = "([a-z123]+)|(<a .+?</a>)";
	/**
	 * Group 1 takes lowercase runs, which may include 1, 2 or 3, as in "3rd". Group 2 takes a
	 * whole anchor element so its letters are copied, not translated.
	 */
	private static final Pattern MORPHKEY = Pattern.compile(MORPHKEY_REGEXP);
	private static final HashMap<String,String> morphKeyMap = new HashMap<String,String>();
	
	static {
		morphKeyMap.put("noun","名");
		morphKeyMap.put("pron","代");
		morphKeyMap.put("adj","形");
		morphKeyMap.put("num","数");
		morphKeyMap.put("adv","副");
		morphKeyMap.put("verb","動");
		morphKeyMap.put("part","分詞");
		morphKeyMap.put("prep","前");
		morphKeyMap.put("conj","接");
		morphKeyMap.put("inter","感");
		morphKeyMap.put("m","男");
		morphKeyMap.put("f","女");
		morphKeyMap.put("n","中");
		morphKeyMap.put("nom","主");
		morphKeyMap.put("voc","呼");
		morphKeyMap.put("gen","属");
		morphKeyMap.put("dat","与");
		morphKeyMap.put("acc","対");
		morphKeyMap.put("abl","奪");
		morphKeyMap.put("loc","地");
		morphKeyMap.put("sg","単");
		morphKeyMap.put("pl","複");
		morphKeyMap.put("1st","１");
		morphKeyMap.put("2nd","２");
		morphKeyMap.put("3rd","３");
		morphKeyMap.put("comp","比");
		morphKeyMap.put("super","最");
		morphKeyMap.put("card","基数詞");
		morphKeyMap.put("ord","序数詞");
		morphKeyMap.put("dist","配分詞");
		morphKeyMap.put("adverb","数副詞");
		morphKeyMap.put("pres","現");
		morphKeyMap.put("impf","未完");
		morphKeyMap.put("fut","未来");
		morphKeyMap.put("perf","完");
		morphKeyMap.put("plup","過完");
		morphKeyMap.put("futp","未来完");
		morphKeyMap.put("act","能");
		morphKeyMap.put("pass","受");
		morphKeyMap.put("ind","直");
		morphKeyMap.put("sub","接");
		morphKeyMap.put("imp","命");
		morphKeyMap.put("inf","不");
		morphKeyMap.put("part","分詞");
	}
	
	/**
	 * Known tokens are replaced, unknown ones are copied as they are. "part" emits nothing but
	 * marks the next token to get 分, and the blank gap after it is dropped. For example, "verb
	 * part pres act" gives "動" for verb, skips part and the gap, gives "現分" for pres, and gives "
	 * 能" for act, so the result is "動 現分 能".
	 */
	private String formatMorphDesc( String desc ) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		Matcher m = MORPHKEY.matcher(desc);
		boolean isPart = false;
		while( m.find() ) {
			if( i < m.start() ) {
				String sub = desc.substring(i, m.start());
				if( !isPart || !sub.trim().isEmpty() )
					sb.append(sub);
			}
			String key = m.group(1);
			if( key != null ) {
				if( key.equals("part") ) {
					// 「現在分詞」は「現分詞」では駄目で「現分」。終端に「分」が必要。
					isPart = true;
				} else {
					String newKey = morphKeyMap.get(key);
					if( newKey != null )
						sb.append(newKey);
					else
						sb.append(key);
					if( isPart ) {
						sb.append("分");
						isPart = false;
					}
				}
			} else
				sb.append(m.group(2));
			i = m.end();
		}
		if( i < desc.length() )
			sb.append(desc.substring(i));
		return sb.toString();
	}

	/**
	 * Prints one link per body id. A lemma with no list prints nothing.
	 */
	private void outBodyRef( String lemma ) {
		LinkedList<String> bodyIds = bodyIdMap.getList(lemma);
		if( bodyIds != null ) {
			for( String id : bodyIds ) {
				System.out.print(String.format("<a href=\"body-lajp.html#%s\">%s</a> ",id,lemma));
			}
		}
	}
	
	// looks up the spelling variant with c1 replaced by c2 (i/j, u/v)
	private void findFromBody( String lemma, char c1, char c2 ) {
		String lemma2 = lemma.replace(c1, c2);
		if( !lemma2.equals(lemma) )
			outBodyRef(lemma2);
	}

	/**
	 * Tries the lemma as it is, then an r-suffixed form for DEP headwords, then i/j and u/v
	 * swapped spellings. Each swap replaces every occurrence. For "iuvo" this tries "juvo", "ivvo"
	 * and "iuuo". The j→i swap is skipped because it leaves the word unchanged.
	 */
	private void findFromBody( String lemma ) {
		outBodyRef(lemma);
		if( depSet.contains(lemma) )
			outBodyRef(lemma+"r");
		findFromBody( lemma, 'i', 'j' );
		findFromBody( lemma, 'j', 'i' );
		findFromBody( lemma, 'u', 'v' );
		findFromBody( lemma, 'v', 'u' );
	}
	
	private void loadMorph( String morphFile ) throws Exception {
		InputStream in = new FileInputStream(new File(morphFile));
		BufferedReader br = new BufferedReader(new InputStreamReader(in,"ASCII"));
		int entnum = 0;
		System.err.print("creating morphology file "); 
		System.out.println("<html><body>");
		String line;
		while( ((line = br.readLine()) != null) ) {
			// Each line must read form,lemma followed by a space and then the description.
			int idx = line.indexOf(',');
			int idx2 = line.indexOf(' ',idx+1);
			String morph = line.substring(0,idx);
			String lemma = line.substring(idx+1,idx2);
			String desc = line.substring(idx2+1);
			System.out.print("<dt>");
			System.out.print(morph);
			System.out.print("</dt><dd>");
			findFromBody(lemma);
			LinkedList<String> dictIds = dictIdMap.getList(lemma);
			if( dictIds != null ) {
				for( String id : dictIds ) {
					System.out.print(String.format("<a href=\"whitaker-dict.html#%s\">%s*</a> ",id,lemma));
				}
			}
			System.out.print(formatMorphDesc(desc));
			System.out.println("</dd>");
			entnum++;
			// Prints one digit per 100000 lines and a dot per other 10000 lines.
			if( entnum % 100000 == 0 ) {
				System.err.print(entnum/100000);
			} else if( entnum % 10000 == 0 ) {
				System.err.print(".");
			}
		}
		br.close();
		System.out.println("</body></html>");
		System.err.println();
		System.err.println("done. "+entnum+" entries");
	}
	
	////////////////////////////////////////////////////////////

	private void makeMorph( String[] args ) throws Exception {
		// The args are, in order, the body HTML, the dictionary HTML and the morphology text.
		loadLajpBody(args[0]);
		loadWhitackerDict(args[1]);
		loadMorph(args[2]);
	}

	public static void main( String[] args ) {
		if( args.length >= 3 ) {
			MakeMorphHtml app = new MakeMorphHtml();
			try {
				ZephyrUtil.setShiftJisOuput();
				app.makeMorph(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("Usage: java MakeMorphHtml body-lajp.html whitaker-dict.html whitaker.morph.txt");
		}
	}

}
