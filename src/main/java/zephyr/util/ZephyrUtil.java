package zephyr.util;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ZephyrUtil {

    /**
     * Maps accented Latin characters to plain ASCII. The value may be empty (breve) or two letters
     * (AE), so the output length can differ from the input length.
     */
    static final HashMap<Character, String> uniChMap = new HashMap<Character, String>();

    static {
        uniChMap.put('\u0100', "A"); // Ā Ā 	Latin capital letter A with macron
        uniChMap.put('\u0101', "a"); // ā ā 	Latin small letter a with macron
        uniChMap.put('\u0102', "A"); // Ă Ă 	Latin capital letter A with breve
        uniChMap.put('\u0103', "a"); // ă ă 	Latin small letter a with breve
        // Same key as the line above, so this put only overwrites an identical value.
        uniChMap.put('\u0103', "a"); // ă ă 	Latin small letter a with breve
        uniChMap.put('\u0112', "E"); // Ē Ē 	Latin capital letter E with macron
        uniChMap.put('\u0113', "e"); // ē ē 	Latin small letter e with macron
        uniChMap.put('\u0114', "E"); // Ĕ Ĕ 	Latin capital letter E with breve
        uniChMap.put('\u0115', "e"); // ĕ ĕ 	Latin small letter e with breve
        uniChMap.put('\u012A', "I"); // Ī Ī 	Latin capital letter I with macron
        uniChMap.put('\u012B', "i"); // ī ī 	Latin small letter i with macron
        uniChMap.put('\u012C', "I"); // Ĭ Ĭ 	Latin capital letter I with breve
        uniChMap.put('\u012D', "i"); // ĭ ĭ 	Latin small letter i with breve
        uniChMap.put('\u014C', "O"); // Ō Ō 	Latin capital letter O with macron
        uniChMap.put('\u014D', "o"); // ō ō 	Latin small letter o with macron
        uniChMap.put('\u014E', "O"); // Ŏ Ŏ 	Latin capital letter O with breve
        uniChMap.put('\u014F', "o"); // ŏ ŏ 	Latin small letter o with breve
        uniChMap.put('\u016A', "U"); // Ū Ū 	Latin capital letter U with macron
        uniChMap.put('\u016B', "u"); // ū ū 	Latin small letter u with macron
        uniChMap.put('\u016C', "U"); // Ŭ Ŭ 	Latin capital letter U with breve
        uniChMap.put('\u016D', "u"); // ŭ ŭ 	Latin small letter u with breve
        uniChMap.put('\u0232', "Y"); // Ȳ Ȳ 	Latin capital letter Y with macron
        uniChMap.put('\u0233', "y"); // ȳ ȳ 	Latin small letter y with macron

        uniChMap.put('\u02D8', ""); // breve // ˘

        uniChMap.put('\u00C0', "A"); // À À 	Latin capital letter A with grave
        uniChMap.put('\u00C1', "A"); // Á Á 	Latin capital letter A with acute
        uniChMap.put('\u00C2', "A"); // Â Â 	Latin capital letter A with circumflex
        uniChMap.put('\u00C3', "A"); // Ã Ã 	Latin capital letter A with tilde
        uniChMap.put('\u00C4', "A"); // Ä Ä 	Latin capital letter A with diaeresis (ウムラウト)
        uniChMap.put('\u00C5', "A"); // Å Å 	Latin capital letter A with ring above
        uniChMap.put('\u00C6', "AE"); // AE Æ 	Latin capital ligature AE
        uniChMap.put('\u00C7', "C"); // C Ç 	Latin capital letter C with cedilla
        uniChMap.put('\u00C8', "E"); // È È 	Latin capital letter E with grave
        uniChMap.put('\u00C9', "E"); // É É 	Latin capital letter E with acute
        uniChMap.put('\u00CA', "E"); // Ê Ê 	Latin capital letter E with circumflex
        uniChMap.put('\u00CB', "E"); // Ë Ë 	Latin capital letter E with diaeresis
        uniChMap.put('\u00CC', "I"); // Ì Ì 	Latin capital letter I with grave
        uniChMap.put('\u00CD', "I"); // Í Í 	Latin capital letter I with acute
        uniChMap.put('\u00CF', "I"); // Ï Ï 	Latin capital letter I with diaeresis
        uniChMap.put('\u00CE', "I"); // Î Î 	Latin capital letter I with circumflex
        uniChMap.put('\u00D0', "D"); // Ð Ð 	Latin capital letter ETH
        uniChMap.put('\u00D1', "N"); // Ñ Ñ 	Latin capital letter N with tilde
        uniChMap.put('\u00D2', "O"); // O Ò 	Latin capital letter O with grave
        uniChMap.put('\u00D3', "O"); // O Ó 	Latin capital letter O with acute
        uniChMap.put('\u00D4', "O"); // O Ô 	Latin capital letter O with circumflex
        uniChMap.put('\u00D5', "O"); // Õ Õ 	Latin capital letter O with tilde
        uniChMap.put('\u00D6', "O"); // Ö Ö 	Latin capital letter O with diaeresis
        uniChMap.put('\u00D8', "O"); // Ø Ø 	Latin capital letter O with stroke
        uniChMap.put('\u00D9', "U"); // Ù Ù 	Latin capital letter U with grave
        uniChMap.put('\u00DA', "U"); // Ú Ú 	Latin capital letter U with acute
        uniChMap.put('\u00DB', "U"); // Û Û 	Latin capital letter U with circumflex
        uniChMap.put('\u00DC', "U"); // Ü Ü 	Latin capital letter U with diaeresis
        uniChMap.put('\u00DD', "Y"); // Ý Ý 	Latin capital letter Y with acute
        uniChMap.put('\u00E0', "a"); // à à 	Latin small letter a with grave
        uniChMap.put('\u00E1', "a"); // á á 	Latin small letter a with acute
        uniChMap.put('\u00E2', "a"); // â â 	Latin small letter a with circumflex
        uniChMap.put('\u00E3', "a"); // ã ã 	Latin small letter a with tilde
        uniChMap.put('\u00E4', "a"); // ä ä 	Latin small letter a with diaeresis
        uniChMap.put('\u00E5', "a"); // å å 	Latin small letter a with ring above
        uniChMap.put('\u00E6', "ae"); // ae æ 	Latin small ligature ae
        uniChMap.put('\u00E7', "c"); // c ç 	Latin small letter c with cedilla
        uniChMap.put('\u00E8', "e"); // è è 	Latin small letter e with grave
        uniChMap.put('\u00E9', "e"); // é é 	Latin small letter e with acute
        uniChMap.put('\u00EA', "e"); // ê ê 	Latin small letter e with circumflex
        uniChMap.put('\u00EB', "e"); // ë ë 	Latin small letter e with diaeresis
        uniChMap.put('\u00EC', "i"); // ì ì 	Latin small letter i with grave
        uniChMap.put('\u00ED', "i"); // í í 	Latin small letter i with acute
        uniChMap.put('\u00EE', "i"); // î î 	Latin small letter i with circumflex
        uniChMap.put('\u00EF', "i"); // ï ï 	Latin small letter i with diaeresis
        uniChMap.put('\u00F1', "n"); // ñ ñ 	Latin small letter n with tilde
        uniChMap.put('\u00F2', "o"); // ò ò 	Latin small letter o with grave
        uniChMap.put('\u00F3', "o"); // ó ó 	Latin small letter o with acute
        uniChMap.put('\u00F4', "o"); // ô ô 	Latin small letter o with circumflex
        uniChMap.put('\u00F5', "o"); // õ õ 	Latin small letter o with tilde
        uniChMap.put('\u00F6', "o"); // ö ö 	Latin small letter o with diaeresis
        uniChMap.put('\u00F8', "o"); // ø ø 	Latin small letter o with stroke
        uniChMap.put('\u00F9', "u"); // ù ù 	Latin small letter u with grave
        uniChMap.put('\u00FA', "u"); // ú ú 	Latin small letter u with acute
        uniChMap.put('\u00FB', "u"); // û û 	Latin small letter u with circumflex
        uniChMap.put('\u00FC', "u"); // ü ü 	Latin small letter u with diaeresis
        uniChMap.put('\u00FD', "y"); // ý ý 	Latin small letter y with acute
        uniChMap.put('\u00FF', "y"); // ÿ ÿ 	Latin small letter y with diaeresis
    }

    /**
     * Characters not in the map come back unchanged as a one-char string.
     */
    public static String dropMarks(char ch) {
        String map = uniChMap.get(ch);
        if (map != null) {
            return map;
        }
        return Character.toString(ch);
    }

    /**
     * アクセント付き文字を，それを取った文字に変換する。
     */
    public static String dropMarks(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            String map = uniChMap.get(ch);
            if (map != null) {
                sb.append(map);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * 最後の文字が数字である場合に取った文字を返す。
     */
    public static String dropTailDigit(String s) {
        if (s.length() > 0 && Character.isDigit(s.charAt(s.length() - 1))) {
            return s.substring(0, s.length() - 1);
        } else {
            return s;
        }
    }

    /**
     * Turns each "&#xHEX;" into a single char. The cast keeps only the low 16 bits, so values
     * above 0xFFFF are truncated. Non-hex text between "&#x" and ';' throws NumberFormatException.
     * A "&#x" with no ';' after it is copied as is.
     */
    public static String hex2uni(String h) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < h.length(); ) {
            char ch = h.charAt(i);
            if (ch == '&' && h.substring(i).startsWith("&#x")) {
                // The search starts at i+1, so this finds the first ';' after the '&', even if it
                // belongs to a later entity.
                int semicolon = h.indexOf(';', i + 1);
                if (semicolon > 0) {
                    sb.append((char) Integer.parseInt(h.substring(i + 3, semicolon), 16));
                    i = semicolon + 1;
                    continue;
                }
            }
            sb.append(ch);
            ++i;
        }
        return sb.toString();
    }

    /**
     * Conceptualなキーを作る。アクセント，ウムラウト等を除去し，末尾に数字があれば，それも除去する。小文字変換を行う。
     *
     * @param s 元文字列
     * @return 変換された文字列
     */
    public static String makeKey(String s, boolean dropTailDigit) {
        // Only one trailing digit is removed; for example "abc12" becomes "abc1", and then after
        // mark removal and lowercasing, "Été2" becomes "ete".
        if (dropTailDigit) {
            s = dropTailDigit(s);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            sb.append(ZephyrUtil.dropMarks(s.charAt(i)));
        }
        // Lowercasing uses the default locale, so the keys can vary by platform locale.
        return sb.toString().toLowerCase();
    }

    public static String makeKey(String s) {
        return makeKey(s, true);
    }

    /**
     * Put before each paragraph of a definition; entries stay one a line.
     */
    public static final String BR = "<br>";

    /**
     * Each character as a hex character reference, e.g. "é" gives "&#xe9;".
     */
    public static String uni2hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append(UTF8toSJIS.code2hex(s.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * True when s is not empty and all katakana or ー.
     */
    public static boolean isKatakana(String s) {
        return !s.isEmpty() && AppendJPKeys.makeKana(s) != null;
    }

    public static String katakana2hiragana(String s) {
        return AppendJPKeys.makeKana(s);
    }

    /**
     * Full-width digits to ASCII digits, e.g. "第１２" gives "第12"; other characters are kept.
     */
    public static String zen2num(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ('０' <= c && c <= '９') {
                c = (char) ('0' + (c - '０'));
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static final Charset ISO2022JP = Charset.forName("ISO2022JP");

    /**
     * True when the character can be written as text in JIS X 0208: it comes back unchanged from
     * an ISO2022JP round trip, the test UTF8toSJIS.convert makes. Code points from U+10000 up are
     * never.
     */
    public static boolean isValidJISCode(int codePoint) {
        if (codePoint >= 0x10000) {
            return false;
        }
        String s = Character.toString((char) codePoint);
        return s.equals(new String(s.getBytes(ISO2022JP), ISO2022JP));
    }

    public static final String SHIFT_JIS_CODE = "Windows-31J";
    public static final Charset SHIFT_JIS = Charset.forName(SHIFT_JIS_CODE);

    public static void setShiftJisOuput() {
        try {
            // Wraps the current System.out with autoflush on. An unsupported charset ends the
            // process with status 1.
            System.setOut(new PrintStream(System.out, true, SHIFT_JIS_CODE));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static void setUTF8Ouput() {
        try {
            System.setOut(new PrintStream(System.out, true, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * All literal replacements run before any regex ones. Each pair is [pattern, replacement],
     * applied in array order, so later pairs see earlier results. In regexps, '$' and '\' in a
     * replacement are special. A null array skips that stage.
     */
    public static String sed(String s, String[][] literals, String[][] regexps) {
        if (literals != null) {
            for (int i = 0; i < literals.length; i++) {
                s = s.replace(literals[i][0], literals[i][1]);
            }
        }
        if (regexps != null) {
            for (int i = 0; i < regexps.length; i++) {
                s = s.replaceAll(regexps[i][0], regexps[i][1]);
            }
        }
        return s;
    }

    private static final Pattern EB_REF_800 = Pattern.compile("\\[0*([0-9A-F]+):0800\\]");

    /**
     * Folds each "[block:0800]" reference of an EB text dump line into "[block+1:0000]", as the
     * converters fold a line that starts at offset 800, so both give one position.
     */
    public static String foldRef800(String line) {
        return EB_REF_800.matcher(line).replaceAll(
                m -> String.format("[%X:0000]", Integer.parseInt(m.group(1), 16) + 1));
    }
}
