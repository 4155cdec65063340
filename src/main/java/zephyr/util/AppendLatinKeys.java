/*
 * Reads dictionary HTML line by line and, for each line with a <dt>…<dd> pair, inserts extra <key>
 * elements built from the words of the definition just before the <dd>. parse drives the flow: it
 * unescapes the line, splits dt and dd, lets makePlainText reduce the definition, collects words
 * with makeKeySet, then renders them with makeKeys. Subclasses change the word pattern and the
 * text reduction. Lines without a pair are printed unescaped but otherwise unchanged. The key
 * count is static, so it adds up across every instance.
 */
package zephyr.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppendLatinKeys {
	protected static int nKey = 0;
	public static final String SUPERPREFIX = "* ";
	public static final String DT_DD_REGEXP = "<dt[^>]+>(.+?)</dt>.*?(<dd>(.*)</dd>)";
	protected String makeKey(String key) {
		if(key.startsWith(SUPERPREFIX)) {
			return key.substring(SUPERPREFIX.length());
		}
		return key;
	}
	
	protected String makeKeyTitle(String dt, String key) {
		return key + " - " + dt;
	}
	
	public String makeKeys(String dt, String dtKey, String type, Set<String> keySet){
		StringBuffer sb = new StringBuffer();
		for(String key: keySet){
			// Keys equal to the headword's own key (dtKey, taken from the first word in the <dt>)
			// are skipped; when dtKey is null nothing is skipped.
			if(ZephyrUtil.makeKey(key).equals(dtKey)) { //単独のキーと一致したキーは追加しない
	    		continue;
	    	}
			sb.append("<key type=\"").append(type).append("\" title=\"");
			sb.append(makeKeyTitle(dt, key)).append("\">");
			sb.append(makeKey(key));
			sb.append("</key>");
			nKey++;
		}
		return sb.toString();
	}

	/**
	 * Words preceded by <b> are stored with SUPERPREFIX and win over plain occurrences in either
	 * order: "<b>foo" then "foo" keeps only "* foo", and "foo" then "<b>foo" removes "foo" first.
	 * The TreeSet returns the keys sorted.
	 */
	public Set<String> makeKeySet(String dt, String dd, Pattern pat) {
		Matcher m = pat.matcher(dd);
	    TreeSet<String> keySet = new TreeSet<String>();
	    while (m.find()) {
	    	String key = m.group(2);
	    	
	    	if(m.group(1) != null) { //bold = 完結した表記
	    		keySet.remove(key); //保留してたのを消した上で追加
	    		keySet.add(SUPERPREFIX + key);
	    		continue;
	    	}
	    	
	    	if(keySet.contains(SUPERPREFIX + key)) {//既にスーパーキーとして登録済
	    		continue;
	    	}
	    	
	    	keySet.add(key);
	    }
	    return keySet;
	}
	public String makeKeys(String dt, String dd, Pattern pat, String type) {
		Set<String> keySet = makeKeySet(dt, dd, pat);
	    if(keySet.isEmpty()){
	    	return "";
	    }
	    
		Matcher m = pat.matcher(dt);
		String dtKey = m.find()?ZephyrUtil.makeKey(m.group(2)):null;
	    
	    
	    return makeKeys(dt, dtKey, type, keySet);
	}
	
	public int getKeyNum(){
		return nKey;
	}

	public static final Pattern DT_DD = Pattern.compile(DT_DD_REGEXP);
	
	/**
	 * Two or more Latin letters (including the À–ž range) or apostrophes, matched possessively;
	 * group 1 is the optional <b> that marks a bold word.
	 */
	static final String WORD_REGEXP = "(<b>)?([A-Za-zÀ-ž']{2,}+)";
	
	final protected Pattern WORD;
	private final String keyLang;

	protected AppendLatinKeys(Pattern wordPat, String keyLang) {
		WORD = (wordPat != null) ? wordPat:Pattern.compile(WORD_REGEXP);
		if(keyLang == null || keyLang.isEmpty()) {
			this.keyLang = "";
		} else {
			// The trailing space lets appendKeys print for example "append 3 extra Japanese 表記
			// keys", and nothing extra when no language is given.
			this.keyLang = keyLang.trim() + " ";
		}
	}

	protected AppendLatinKeys(String keyLang) {
		this(null, keyLang);
	}

	public AppendLatinKeys() {
		this(null, "");
	}

	protected String makePlainText(String dd) {
		return dd;
	}
	
	
	protected String parse(String line, String type){
		line = UnescapeChars.unescape(line);
		Matcher m = DT_DD.matcher(line);
		if(!m.find()) {
			return line;
		}
		String dt = m.group(1);

		String dd = m.group(3);
		String txt = makePlainText(dd);
		String keys = makeKeys(dt, txt, WORD, type);
		
		// Keys go right before <dd>; text after the last </dd> on the line is kept.
		return line.substring(0, m.start(2)) + keys + line.substring(m.start(2));
	}

	public static String getKeyType(String key) {
		if(key.equals("表記") || key.equals("条件")) {
			return key;
		}
		System.err.println("invalid keytype: " + key + ", must be 表記 or 条件");
		System.exit(1);
		return null;
	}
	protected void appendKeys(String[] args) throws Exception {
		InputStream in;
		if(!args[0].equals("-")) {
			in = new FileInputStream(new File(args[0]));
		} else {
			in = System.in;
		}
		
		String type = getKeyType(args[1]);
		
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while((line = br.readLine())!=null){
			System.out.println(parse(line, type));
		}
		br.close();

		if(nKey > 0){
			System.err.println("append " + nKey + " extra " + keyLang + type + " keys");
		}
	}
	
	
	public static void main(String[] args){
		if(args.length < 2) {
			System.err.println("Usage: java AppendLatinKeys utf8file.html [表記|条件]");
			return;
		}
		ZephyrUtil.setUTF8Ouput();
		AppendLatinKeys app = new AppendLatinKeys();

		try {
			app.appendKeys(args);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
