/*
 * Reads UTF-8 text line by line and rewrites each character so that only those judged encodable in
 * ISO-2022-JP pass through; others become "&#x...;" references or fixed replacements. Lookup order
 * per character: the fixed table built in the static block, pass-through ranges, ranges always
 * escaped, a wave dash rule, then a cached or fresh encode and decode round trip. sjisOkSet and
 * extChSet are static caches filled while converting and shared across calls. main calls
 * ZephyrUtil.setShiftJisOuput, converts a file or stdin, and with "check" as the second argument
 * warns about escaped characters missing from a gaiji map file. hex2uni turns references back into
 * characters.
 */
package zephyr.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UTF8をShift JISに変換する。
 */
public class UTF8toSJIS {

	// 出力に現れた外字を集める（外字マップとの照合用）
	private static final TreeSet<Character> extChSet = new TreeSet<>();
	/**
	 * Code point to replacement text; it is consulted first and overrides every range rule.
	 */
	private static final HashMap<Integer, String> extFixMap = new HashMap<>();
	/**
	 * Characters that passed the round trip, kept so they are not encoded again.
	 */
	private static final HashSet<Character> sjisOkSet;
	/**
	 * Captures the hex digits in an attribute such as unicode="#xF8F0".
	 */
	private static final String UNICODE_REGEXP = "unicode=\"#x([^\"]*)\"";

	/**
	 * A later call for the same character replaces the earlier entry.
	 */
	private static void addExtFix(char c, String replace) {
		extFixMap.put((int) c, replace);
	}

	/**
	 * 3 gives "<b>(3)</b>".
	 */
	private static String kuromarunum(int i) {
		return new StringBuilder("<b>(").append(Integer.toString(i)).append(
				")</b>").toString();
	}

	/**
	 * 5 gives "5".
	 */
	private static String siromarunum(int i) {
		return Integer.toString(i);
	}

	/**
	 * 2 gives "(2)".
	 */
	private static String parnum(int i) {
		return new StringBuilder("(").append(i).append(")").toString();
	}

	/**
	 * Lowercase hex with no padding: 'A' gives "&#x41;".
	 */
	static String code2hex(char c) {
		return String.format("&#x%x;", (int) c);
	}

	private static void addExtFixAsHex(char c) {
		addExtFix(c, code2hex(c));
	}

	private static void addExtFix(char c) {
		addExtFix(c, Character.toString(c));
	}

	public UTF8toSJIS() {
	}

	public static String convert(final String line) {

		StringBuffer sb = new StringBuffer(line.length());

		for (int i = 0; i < line.length(); i++) {

			// codePointAt reads a surrogate pair as one code point, so the range tests see the
			// full value.
			int code = line.codePointAt(i);
			String rep = extFixMap.get(code);

			if (rep != null) {
				sb.append(rep);
			} else if (('\uff00' <= code && code <= '\uffff')
					|| ('\u0391' <= code && code <= '\u03a9')
					|| ('\u03b1' <= code && code <= '\u03c9' && code != '\u03c2')) {
				// Reached for U+FF00–U+FFFF, Greek capitals U+0391–U+03A9, and Greek small
				// letters U+03B1–U+03C9 except final sigma U+03C2.
				sb.append(line.charAt(i));
			} else if ((0x0080 <= code && code < 0x0400)
					|| (0x0500 <= code && code < 0x3000) || 0xe000 <= code) {
				// この範囲は外字とみなす。
				sb.append(String.format("&#x%x;", code));
				// U+FF00–U+FFFF are passed through earlier, so the 0xE000 bound catches
				// U+E000–U+FEFF and the code points above U+FFFF here. The character is recorded
				// so checkExtChSet can look for it in the gaiji map.
				extChSet.add(line.charAt(i));
			} else if (code == 0x301c) {
				// WAVE DASH を FULLWIDTH TILDE に置き換える
				sb.append('\uff5e');
			} else {
				// ISO2022JPで往復変換して元に戻るかでS-JISに入っているかを判定する
				char c = line.charAt(i);
				// Characters already classed skip the encode and decode step.
				if(sjisOkSet.contains(c)){
					sb.append(c);
				}else if(extChSet.contains(c)){
					sb.append(String.format("&#x%x;", code));
				}else{
					String s = line.substring(i,i+1);
					try {
						// getBytes replaces an unencodable character with a substitute, so the
						// decoded text differs and the character is escaped and recorded in
						// extChSet.
						byte[] jis = s.getBytes("ISO2022JP");
						String s2 = new String(jis, "ISO2022JP");
						if( s.equals(s2) ){
							sjisOkSet.add(c);
							sb.append(c);
						}else{
							extChSet.add(c);
							sb.append(String.format("&#x%x;", code));
						}
					} catch (UnsupportedEncodingException e) {
						System.err.println(e);
						// The whole JVM exits if the charset is not supported.
						System.exit(1);
					} 
				}
			}
			// A code point above U+FFFF takes two chars; the second is skipped.
			i += Character.charCount(code) - 1;
		}
		return sb.toString();
	}
	
	/**
	 * Group 1 is "x" for hex and empty for decimal; group 2 holds the digits.
	 */
	private static final Pattern HEX = Pattern.compile("&#(x?)([0-9a-fA-F]+);");
	/**
	 * Turns hex and decimal character references back into characters, so "a&#x41;b" gives "aAb".
	 * Text outside references is copied unchanged.
	 */
	public static String hex2uni(String line){
		StringBuffer sb = new StringBuffer(line.length());
		Matcher m = HEX.matcher(line);
		int idx = 0;
		while(m.find()){
			if(idx < m.start() )
				sb.append(line.substring(idx, m.start()));
			int code;
			if( "x".equals(m.group(1)) )
				code = Integer.parseInt(m.group(2),16);
			else
				code = Integer.parseInt(m.group(2),10);
			// Values above U+FFFF are appended as surrogate pairs; values beyond U+10FFFF throw
			// IllegalArgumentException.
			sb.appendCodePoint(code);
			idx = m.end();
		}
		if(idx<line.length())
			sb.append(line.substring(idx));
		return sb.toString();
	}

	private void output(String line) {
		System.out.println(line);
	}

	
	/**
	 * args[0] names the input file; when it is absent or "-", stdin is read. readLine strips line
	 * terminators and println adds the platform's.
	 */
	private void convert(String[] args) throws Exception {
		InputStream in;
		if (args.length > 0 && !args[0].equals("-")) {
			in = new FileInputStream(new File(args[0]));
		} else {
			in = System.in;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = br.readLine()) != null) {
			output(convert(line));
		}
		br.close();
	}
	
	/**
	 * Code points listed in the gaiji map, filled by loadGaijiMap.
	 */
	private HashSet<Integer> gaijiUniSet = new HashSet<Integer>();

	static {
		// The negative circled digit sets U+2776 to U+277F and U+278A to U+2793 both map to the
		// same bold numbers.
		addExtFix('\u2776', kuromarunum(1));
		addExtFix('\u2777', kuromarunum(2));
		addExtFix('\u2778', kuromarunum(3));
		addExtFix('\u2779', kuromarunum(4));
		addExtFix('\u277A', kuromarunum(5));
		addExtFix('\u277B', kuromarunum(6));
		addExtFix('\u277C', kuromarunum(7));
		addExtFix('\u277D', kuromarunum(8));
		addExtFix('\u277E', kuromarunum(9));
		addExtFix('\u277F', kuromarunum(10));
		addExtFix('\u278A', kuromarunum(1));
		addExtFix('\u278B', kuromarunum(2));
		addExtFix('\u278C', kuromarunum(3));
		addExtFix('\u278D', kuromarunum(4));
		addExtFix('\u278E', kuromarunum(5));
		addExtFix('\u278F', kuromarunum(6));
		addExtFix('\u2790', kuromarunum(7));
		addExtFix('\u2791', kuromarunum(8));
		addExtFix('\u2792', kuromarunum(9));
		addExtFix('\u2793', kuromarunum(10));
		addExtFix('\u24eb', kuromarunum(11));
		addExtFix('\u24ec', kuromarunum(12));
		addExtFix('\u24ed', kuromarunum(13));
		addExtFix('\u24ee', kuromarunum(14));
		addExtFix('\u24ef', kuromarunum(15));
		addExtFix('\u24f0', kuromarunum(16));
		addExtFix('\u24f1', kuromarunum(17));
		addExtFix('\u24f2', kuromarunum(18));
		addExtFix('\u24f3', kuromarunum(19));
		addExtFix('\u24f4', kuromarunum(20));
		addExtFix('\u2460', siromarunum(1));
		addExtFix('\u2461', siromarunum(2));
		addExtFix('\u2462', siromarunum(3));
		addExtFix('\u2463', siromarunum(4));
		addExtFix('\u2464', siromarunum(5));
		addExtFix('\u2465', siromarunum(6));
		addExtFix('\u2466', siromarunum(7));
		addExtFix('\u2467', siromarunum(8));
		addExtFix('\u2469', siromarunum(10));
		addExtFix('\u246A', siromarunum(11));
		addExtFix('\u2471', siromarunum(18));
		addExtFix('\u2474', parnum(1));
		addExtFix('\u2475', parnum(2));
		addExtFix('\u2476', parnum(3));
		addExtFix('\u2477', parnum(4));
		addExtFix('\u2478', parnum(5));
		addExtFix('\u2479', parnum(6));
		addExtFix('\u247A', parnum(7));
		// イレギュラーのJIS補正
		addExtFixAsHex('\u3016');
		addExtFixAsHex('\u3017');
		addExtFixAsHex('\u25B7');
		// そのまま出力してよい文字
		String okChars = "\u3000\u3001\u3002\uff0c\uff0e\u30fb\uff1a\uff1b\uff1f\uff01\u309b\u309c\u00b4\uff40\u00a8\uff3e\uffe3\uff3f\u30fd\u30fe\u309d\u309e\u3003\u4edd\u3005\u3006\u3007\u30fc\u2015\u2010\uff0f\uff3c\uff5e\u2225\uff5c\u2026\u2025\u2018\u2019\u201c\u201d\uff08\uff09\u3014\u3015\uff3b\uff3d\uff5b\uff5d\u3008\u3009\u300a\u300b\u300c\u300d\u300e\u300f\u3010\u3011\uff0b\uff0d\u00b1\u00d7\u3000\u00f7\uff1d\u2260\uff1c\uff1e\u2266\u2267\u221e\u2234\u2642\u2640\u00b0\u2032\u2033\u2103\uffe5\uff04\uffe0\uffe1\uff05\uff03\uff06\uff0a\uff20\u00a7\u2606\u2605\u25cb\u25cf\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u25bd\u25bc\u203b\u3012\u2192\u2190\u2191\u2193\u3013\u30fb\u30fb\u30fb\u2208\u220b\u2286\u2287\u2282\u2283\u222a\u2229\u2227\u2228\uffe2\u21d2\u21d4\u2200\u2203\u30fb\u2220\u22a5\u2312\u2202\u2207\u2261\u2252\u226a\u226b\u221a\u223d\u221d\u2235\u222b\u222c\u212b\u2030\u266f\u266d\u266a\u2020\u2021\u00b6\u25ef";
		for(int i=0; i<okChars.length(); ++i)
			addExtFix(okChars.charAt(i));
		
		//問題のあるフォントの文字の補正
		addExtFix('\u2010');
		addExtFix('\u2015');
		addExtFix('\u2501');
		addExtFixAsHex('\u7006');
		// U+FF5F and U+FF60 are replaced by U+300A and U+300B.
		addExtFix('\uff5f', "\u300a");
		addExtFix('\uff60', "\u300b");
		
		// A blank static final field has to be assigned in a static initializer, so it is set
		// here.
		sjisOkSet = new HashSet<>();
	}

	
	
	/**
	 * コメントを参考に認識されている文字を読み込む
	 * <?xml version="1.0" encoding="ISO-8859-1" ?>
	 * <!DOCTYPE EBStylemap SYSTEM "StyleMap.dtd" >
	 * <EBStylemap>
	 * <!-- unicode="#xF8F0" glyph="&#x2776;" style="color=red;"^ DINGBAT NEGATIVE CIRCLED DIGIT ONE-->
	 * <!-- unicode="#xF259" glyph="&#xEF6B;" style="font=large;brz=+1;"^ JIS0208 20-91[S32KHTK] -->
	 * 
	 * @param file
	 * @throws Exception
	 */
	private final static Pattern convpat = Pattern.compile(UNICODE_REGEXP);
	/**
	 * Reads with the platform default charset and takes the first unicode="#x..." match on each
	 * line, wherever it appears; the sample line above adds 0xF8F0. Lines without a match are
	 * skipped.
	 */
	private void loadGaijiMap(String file) throws Exception {
		InputStream in = new FileInputStream(new File(file));
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = convpat.matcher(line);
			if (m.find()) {
				int code = Integer.parseInt(m.group(1), 16);
				gaijiUniSet.add(code);
			}
		}
		br.close();
	}
	
	/**
	 * 外字に対応してない文字が出てきていないかチェックする
	 * @param args
	 * @throws Exception
	 */
	private void checkExtChSet(String[] args) throws Exception {
		// The default path is relative to the working directory. "arabic" and "sanskrit" choose
		// other map files, and any other third argument is used as the path.
		String file = "../../ebwin/GaijiMap.xml";
		if (args.length >= 3) {
			if(args[2].equals("arabic") )
				file = "../../ebwin/ArabicGaijiMap.xml";
			else if(args[2].equals("sanskrit") )
				file = "../../ebwin/SanskritGaijiMap.xml";
			else
				file = args[2];
		} 
		
		loadGaijiMap(file);
		// TreeSet order lists warnings by ascending char value.
		for (Character ch : extChSet.toArray(new Character[0])) {
			int code = ch;
			if (!gaijiUniSet.contains(code)) {
				// %04X pads the code to at least four uppercase hex digits.
				String m = String.format("&#x%04X=%c is not in %s", code, ch, file);
				System.err.println("WARN: " + m);
			}
		}
	}	
	
	public static void main(String[] args) {
		ZephyrUtil.setShiftJisOuput();
		try {
			UTF8toSJIS apl = new UTF8toSJIS();
			apl.convert(args);
			// The check runs after the whole input is converted, so extChSet holds every character
			// escaped by the range rules or the round trip during this run. Any exception is
			// printed rather than rethrown.
			if (args.length >= 2 && args[1].equals("check")) {
				apl.checkExtChSet(args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
