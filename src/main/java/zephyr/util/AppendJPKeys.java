/*
 * Adds Japanese search keys to dictionary HTML lines. It reuses the Latin key appender with a word
 * pattern for kana and ideographs. The definition is first cut down to its top-level senses, with
 * bracket marks removed. Each all-katakana key also gets a hiragana reading key of type かな.
 */
package zephyr.util;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppendJPKeys extends AppendLatinKeys {

	//ここの定義ではカタカナーのみ
	public static boolean isKataKana(char c) {
		//ひらがな12354（12353 3041-3096)
		//カナ(12449 30a1-30f6)
		
		if((0x30a1 <= c && c <= 0x30f6) || c == 0x30fc){
			return true;
		}
		return false;
	}

	public static boolean isKana(char c) {
		if((0x3041 <= c && c <= 0x30fc)) {
			return true;
		}
		return false;
	}

	/**
	 * Shifts a katakana character by the fixed distance between the two blocks, so 0x30a2 becomes
	 * 0x3042; the long vowel mark ー is kept as it is.
	 */
	public static char kata2hira(char c){
		if(c != 0x30fc){ //ー
			return (char)(c - 0x30a1 + 0x3041);
		}
		return c;
	}

	/**
	 * Returns null as soon as any character is not katakana, so keys carrying the "* " prefix
	 * never qualify; an empty string yields an empty string.
	 */
	public static String makeKana(String dt){
		for(int i = 0;i < dt.length(); i++){
			if(!isKataKana(dt.charAt(i))){
				return null;
			}
		}

		StringBuffer sb = new StringBuffer();
		for(int i = 0;i < dt.length(); i++){
			sb.append(kata2hira(dt.charAt(i)));
		}

		return sb.toString();
	}

	protected AppendJPKeys() {
		super(JPWORD, "Japanese");
	}
	
	public static String dropBracket(String line) {
		String[] regReps = {"《(.+?)》", "〔(.+?)〕", "\\((.+?)\\)", "\\[(.+?)\\]"};
		for(String rep: regReps) {
			line = line.replaceAll(rep, " $1 ");
		}
		
		return line;
	}
	
	public static final String JPWORD_REGEXP = "(<b>)?([\u3041-\u30fa\u30fc-\u9fff][0-9\u3041-\u30fa\u30fc-\u9fff]*)";
	public static final Pattern JPWORD = Pattern.compile(JPWORD_REGEXP);
	
	//<indent val="2">

	private static final String SENSE_REGEXP = "(<indent val=\"([0-9])\">)?<p>(.+?)</p>";
	private static final Pattern SENSE = Pattern.compile(SENSE_REGEXP);
	@Override
	protected String makePlainText(String dd) {
		dd = dropBracket(dd); 
		Matcher m = SENSE.matcher(dd);
		String txt = "";
		int indent = 1;
		// The indent carries over: after an <indent val="2"> sense, later <p> without their own
		// indent tag are also dropped.
		while(m.find()) {
			if(m.group(2) != null) {
				indent = Integer.parseInt(m.group(2));
			}
			if(indent <= 1) {
				txt += m.group(3) + " ";
			}
		}
		return txt;
	}
	
	@Override
	public String makeKeys(String dt, String dtKey, String type,
			Set<String> keySet) {
		String key = super.makeKeys(dt, dtKey, type, keySet);
		// Walks the whole keySet, so a kana key is also added for a key that super.makeKeys
		// skipped as equal to dtKey; these keys are not counted in nKey.
		for(String k: keySet) {
			String kana = makeKana(k);
			if(kana == null) {
				continue;
			}
			key += String.format("<key type=\"かな\" title=\"%s\">%s</key>", makeKeyTitle(dt, k), kana);
		}
		
		return key;
	}
	
	public static void main(String[] args){
		if(args.length < 2) {
			System.err.println("Usage: java AppendJPKeys [body-lajputf8.html|-] [表記|条件]");
			return;
		}
		ZephyrUtil.setUTF8Ouput();
		AppendJPKeys app = new AppendJPKeys();

		try {
			app.appendKeys(args);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	
}
