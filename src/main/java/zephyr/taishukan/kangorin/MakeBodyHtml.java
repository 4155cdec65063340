/*
 * Converts a tagged dictionary text dump into one HTML document on standard output, with one dt/dd
 * block per entry. main builds an IndexManager from two files, then fills the character tables
 * from four fixed files before parse runs, because ep2html reads GAIJI2TXT as it goes. parse reads
 * the input twice: findRefs first collects every referenced position, then each non-empty line
 * goes through ep2html. The resulting fragments are buffered until a fragment starting with "<dt"
 * begins the next entry, and the buffered entry is then passed through normalize and printed.
 * ep2html carries state from line to line in fields (closeTags, prevJukugo, inJukugoDT, dtKeys,
 * kanjiNos), so lines must be fed in file order.
 */
package zephyr.taishukan.kangorin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.Counter;
import zephyr.util.ZephyrUtil;

public class MakeBodyHtml {
    /**
     * Maps full-width punctuation to ASCII, and maps the characters filled in by the static block
     * below to themselves. zen2han(char) consults it only after its range checks have failed.
     */
    private static final HashMap<Character, Character> zenhanMap = new HashMap<Character, Character>();
    /**
     * Collects each character that zen2han replaced by '#'; the TreeSet keeps them sorted and free
     * of duplicates.
     */
    private static final TreeSet<Character> unknownHanSet = new TreeSet<Character>(); 
    
    /**
     * Full-width digits and letters are shifted by their offset from the start of their range. For
     * example, '３' minus '０' is 3, which gives '0' + 3 = '3'. Anything else falls through to the
     * ASCII check and then to the table.
     */
    private static char zen2han(char c) {
        if ('０' <= c && c <= '９') {
            return (char)('0' + (c - '０'));
        }
        if ('Ａ' <= c && c <= 'Ｚ') {
            return (char)('A' + (c - 'Ａ'));
        }
        if ('ａ' <= c && c <= 'ｚ') {
            return (char)('a' + (c - 'ａ'));
        }
        // Every char up to '~', ASCII and control characters alike, is returned unchanged, so
        // ASCII input never reaches the map.
        if (c <= '~') {
            return c;
        }
        Character han = zenhanMap.get(c);
        if (han != null) {
            return han.charValue();
        }
        // An unmapped character is recorded and becomes '#', so output text never carries a raw
        // unmapped character from this path.
        unknownHanSet.add(c);
        return '#';
    }

    /**
     * Converts one char at a time, so the output has the same length as the input. A surrogate
     * pair is handled as two separate chars, and each becomes '#' unless the map holds it.
     */
    public static String zen2han(String txt) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < txt.length(); i++) {
            sb.append(zen2han(txt.charAt(i)));
        }
        return sb.toString();
    }

    static {
        zenhanMap.put('．', '.');
        zenhanMap.put('，', ',');
        zenhanMap.put('　', ' ');
        zenhanMap.put('（', '(');
        zenhanMap.put('）', ')');
        zenhanMap.put('［', '[');
        zenhanMap.put('］', ']');
        zenhanMap.put('！', '!');
        zenhanMap.put('？', '?');
        zenhanMap.put('＋', '+');
        zenhanMap.put('－', '-');
        zenhanMap.put('＊', '*');
        zenhanMap.put('／', '/');
        zenhanMap.put('’', '\'');
        zenhanMap.put('：', ':');
        zenhanMap.put('；', ';');
        zenhanMap.put('＆', '&');
        zenhanMap.put('＾', '^');
        zenhanMap.put('｜', '|');
        zenhanMap.put('＝', '=');
        // The middle dot maps to the Latin-1 character U+00B7, not to an ASCII character.
        zenhanMap.put('・', '·');
        
        // characters kept as they are
        String zenzen = "ー《》―〈〉◆°⇒´｀′″￠…一＜＞§¨×↑↓「」～‘￣]";
        // Because each value equals its key, a lookup returns the character itself instead of
        // falling through to '#'.
        for (int i = 0; i < zenzen.length(); i++) {
            char c = zenzen.charAt(i);
            zenhanMap.put(c, c);
        }
    }
    
    
    /**
     * Matches lines of the file read by loadLVGaijiMap. For example, "hA121\tu00E9" gives the key
     * "A121" with the hex code point 00E9. The leading 'h' or 'z' is not kept.
     */
    private static final Pattern MAP_LINE = Pattern.compile("[hz]([0-9a-fA-F]+)\tu([0-9a-fA-F]+)");
    /**
     * Group 1 is the four characters after "#x" in the unicode attribute, and group 2 is the hex
     * orgcode. The ebcode attribute is matched but ignored, and find() lets the element sit
     * anywhere in the line.
     */
    private static final Pattern GAIJI_LINE = Pattern.compile("<gaijiMap unicode=\"#x(....)\" orgcode=\"#x([0-9A-F]+)\" ebcode=\"....\"");
    
    /**
     * Maps a four-digit uppercase hex code to the HTML text written in its place. The static block
     * fills it, and loadLVGaijiMap and addGaiji2Unicode later add or overwrite entries. ep2html
     * consults it only for codes from A121 to FE7E.
     */
    private static final HashMap<String,String> GAIJI2TXT;
    static {
        GAIJI2TXT = new HashMap<String,String>();
        // An empty value makes the code vanish from the output, and because the value is non-null
        // the code is not counted as unknown.
        GAIJI2TXT.put("B238", "");
        GAIJI2TXT.put("B239", "");
        GAIJI2TXT.put("B23B", "");
        GAIJI2TXT.put("B241", "");
        GAIJI2TXT.put("B242", "");
        // These values pair a base letter with a Unicode combining mark, so the accented form is
        // written as two code points.
        GAIJI2TXT.put("A12C", "\u00EA" + "\u0300");
        GAIJI2TXT.put("A13A", "\u00FC" + "\u030C");
        GAIJI2TXT.put("A13B", "\u00FC" + "\u0301");
        GAIJI2TXT.put("A132", "d" + "\u0323");
        GAIJI2TXT.put("A133", "n" + "\u0323");
        GAIJI2TXT.put("A139", "\u00FC" + "\u0300");
        GAIJI2TXT.put("A142", "h" + "\u0323");
        GAIJI2TXT.put("A143", "m" + "\u0323");
        GAIJI2TXT.put("A144", "r" + "\u0323");
        GAIJI2TXT.put("A145", "s" + "\u0323");
        GAIJI2TXT.put("A146", "t" + "\u0323");
        GAIJI2TXT.put("A149", " ");
        GAIJI2TXT.put("B12B", "");
        GAIJI2TXT.put("B12C", "[字義]");
        GAIJI2TXT.put("B12D", "[参考]");
        GAIJI2TXT.put("B12E", "[名前]");
        GAIJI2TXT.put("B12F", "[難読]");
        GAIJI2TXT.put("B13A", "[教]");
        GAIJI2TXT.put("B13B", "[常]");
        GAIJI2TXT.put("B13C", "[人]");
        GAIJI2TXT.put("B13D", "[標]");
        GAIJI2TXT.put("B13E", "[国字]");
        GAIJI2TXT.put("B13F", "[助字・句法解説]");
        GAIJI2TXT.put("B148", "(1)");
        GAIJI2TXT.put("B149", "(2)");
        GAIJI2TXT.put("B14A", "(3)");
        GAIJI2TXT.put("B14B", "(4)");
        GAIJI2TXT.put("B14C", "(5)");
        GAIJI2TXT.put("B14D", "(6)");
        GAIJI2TXT.put("B14E", "(7)");
        GAIJI2TXT.put("B14F", "(8)");
        GAIJI2TXT.put("B150", "(9)");
        GAIJI2TXT.put("B151", "(10)");
        GAIJI2TXT.put("B152", "(11)");
        GAIJI2TXT.put("B153", "(12)");
        GAIJI2TXT.put("B154", "(13)");
        GAIJI2TXT.put("B155", "(14)");
        GAIJI2TXT.put("B156", "(15)");
        GAIJI2TXT.put("B157", "(16)");
        GAIJI2TXT.put("B158", "(17)");
        GAIJI2TXT.put("B159", "(18)");
        GAIJI2TXT.put("B15A", "(19)");
        GAIJI2TXT.put("B15B", "(ア)");
        GAIJI2TXT.put("B15C", "(イ)");
        GAIJI2TXT.put("B15D", "(ウ)");
        GAIJI2TXT.put("B15E", "(エ)");
        GAIJI2TXT.put("B15F", "(オ)");
        GAIJI2TXT.put("B160", "(カ)");
        GAIJI2TXT.put("B161", "(キ)");
        GAIJI2TXT.put("B162", "(ク)");
        GAIJI2TXT.put("B163", "(ケ)");
        GAIJI2TXT.put("B164", "(コ)");
        GAIJI2TXT.put("B165", "(サ)");
        GAIJI2TXT.put("B166", "(シ)");
        GAIJI2TXT.put("B167", "(ス)");
        GAIJI2TXT.put("B168", "[[一]]");
        GAIJI2TXT.put("B169", "[[二]]");
        GAIJI2TXT.put("B16A", "[[三]]");
        GAIJI2TXT.put("B16B", "[[四]]");
        GAIJI2TXT.put("B16C", "[[五]]");
        GAIJI2TXT.put("B16D", "[[六]]");
        GAIJI2TXT.put("B16E", "(1)");
        GAIJI2TXT.put("B16F", "(2)");
        GAIJI2TXT.put("B170", "(3)");
        GAIJI2TXT.put("B171", "(4)");
        GAIJI2TXT.put("B172", "(5)");
        GAIJI2TXT.put("B173", "(6)");
        GAIJI2TXT.put("B174", "(7)");
        GAIJI2TXT.put("B175", "(8)");
        GAIJI2TXT.put("B176", "(9)");
        GAIJI2TXT.put("B177", "(10)");
        GAIJI2TXT.put("B178", "(11)");
        GAIJI2TXT.put("B179", "(12)");
        GAIJI2TXT.put("B17A", "(13)");
        GAIJI2TXT.put("B17B", "(14)");
        GAIJI2TXT.put("B17C", "(15)");
        GAIJI2TXT.put("B17D", "(一)");
        GAIJI2TXT.put("B17E", "(二)");
        GAIJI2TXT.put("B221", "(三)");
        GAIJI2TXT.put("B222", "(四)");
        GAIJI2TXT.put("B223", "(甲)");
        GAIJI2TXT.put("B224", "(乙)");
        GAIJI2TXT.put("B225", "(丙)");
        GAIJI2TXT.put("B226", "(丁)");
        GAIJI2TXT.put("B227", "(戊)");
        GAIJI2TXT.put("B228", "(己)");
        GAIJI2TXT.put("B229", "[一]");
        GAIJI2TXT.put("B22A", "[二]");
        GAIJI2TXT.put("B22B", "[三]");
        GAIJI2TXT.put("B22C", "[四]");
        GAIJI2TXT.put("B22D", "[五]");
        GAIJI2TXT.put("B22E", "((1))");
        GAIJI2TXT.put("B22F", "((2))");
        GAIJI2TXT.put("B230", "((3))");
        GAIJI2TXT.put("B231", "((4))");
        GAIJI2TXT.put("B232", "((5))");
        GAIJI2TXT.put("B233", "((6))");
        GAIJI2TXT.put("B234", "((7))");
        GAIJI2TXT.put("B235", " → ");
        GAIJI2TXT.put("B236", "〔");
        GAIJI2TXT.put("B237", "〕");
        GAIJI2TXT.put("B23C", "(漢)");
        GAIJI2TXT.put("B23D", "(呉)");
        GAIJI2TXT.put("B23E", "(唐)");
        GAIJI2TXT.put("B23F", "(慣)");
        GAIJI2TXT.put("B240", "(音)");
        GAIJI2TXT.put("B243", "[同]");
        GAIJI2TXT.put("B244", "(助)");
        GAIJI2TXT.put("B123", "[用例]");
        GAIJI2TXT.put("B124", "[JIS1\uff652]");
        GAIJI2TXT.put("B125", "[JIS3\uff654]");
        GAIJI2TXT.put("B126", "[S-JIS]");
        GAIJI2TXT.put("B127", "[補助]");
        GAIJI2TXT.put("B130", "[解字]");
        GAIJI2TXT.put("B131", "[[逆]]");
        // Values are appended without escaping, so markup such as this bold tag passes straight
        // into the page.
        GAIJI2TXT.put("B133", "<b>[[国]]</b>");
        GAIJI2TXT.put("B134", "[仏]");
        GAIJI2TXT.put("B135", "[使い分け]");
        GAIJI2TXT.put("B136", "[平声]");
        GAIJI2TXT.put("B137", "[上声]");
        GAIJI2TXT.put("B138", "[去声]");
        GAIJI2TXT.put("B139", "[入声]");
        GAIJI2TXT.put("B140", "[訳]");
        GAIJI2TXT.put("B141", "[類]");
        GAIJI2TXT.put("B142", "[注意]");
        GAIJI2TXT.put("B143", "[解字1]");
        GAIJI2TXT.put("B144", "[解字2]");
        GAIJI2TXT.put("B145", "[俗字]");
        GAIJI2TXT.put("B146", "[県字]");
        GAIJI2TXT.put("B147", "[府字]");
    }
    /**
     * Parses a table row of the HTML file read by loadUnknownGaiji2Unicode. Group 1 is the code in
     * the first cell, group 2 is the hex after "&#x" in the last cell, and group 3 is any text
     * that follows that reference in the same cell.
     */
    private static final Pattern LINE = Pattern.compile("<tr><td>([0-9A-F]+{4})</td><td>.+<td>&#x([0-9A-F]+);(.*)</td></tr>");
    /**
     * The platform line separator goes between paragraphs, so the line endings of the output
     * depend on the system that runs it.
     */
    private static final String RET = System.getProperty("line.separator");
    /**
     * Maps inline codes to tags. "{a}" and "{/a}" are placeholders that normalize turns into a
     * link when they are followed by "[block:offset]". A code that is neither here nor in the
     * gaiji range produces no output.
     */
    private static final HashMap<String,String> eb2htmlMap = new HashMap<String,String>();
    static {
        eb2htmlMap.put("1F42", "{a}");
        eb2htmlMap.put("1F62", "{/a}");
        eb2htmlMap.put("1F06", "<sub>");
        eb2htmlMap.put("1F07", "</sub>");
        eb2htmlMap.put("1F0E", "<sup>");
        eb2htmlMap.put("1F0F", "</sup>");
        eb2htmlMap.put("1F12", "<b>");
        eb2htmlMap.put("1F13", "</b>");
    }
    
    /**
     * Matches a numeric character reference written entirely in full-width characters, with
     * full-width hex digits.
     */
    private static final Pattern CHCODE = Pattern.compile("＆＃ｘ([０-９Ａ-Ｆ]+)；");
    
    /**
     * Holds the close tags opened by 1FE0, newest first because of addFirst, so 1FE1 closes them
     * in reverse order of opening. The list persists across lines, and ep2html warns if it is not
     * empty when a dt starts.
     */
    private final LinkedList<String> closeTags = new LinkedList<String>();
    /**
     * Records every position that was given an id in the output.
     */
    private final HashSet<String> posSet = new HashSet<String>();
    public static final String SUBKEY = "<subkey/>";
    public static final String JP = "";
    public static final String EXMP_EN = "<exmp/>";
    public static final String EXMP_JP = "<exmpjp/>";
    public static final String IDIOM_EN = "<idiom/>";
    public static final String IDIOM_JP = "<idiomjp/>";
    
    /**
     * Replaces each full-width reference by its code point. The digits are converted with zen2han
     * and parsed as hex, so "＆＃ｘ４Ｅ００；" becomes U+4E00. appendCodePoint writes code points above
     * U+FFFF as surrogate pairs. With no match the same string is returned unbuilt.
     */
    private String makeUTFChar(String line) {
        StringBuilder sb = null;
        Matcher m = CHCODE.matcher(line);
        int idx = 0;
        while (m.find()) {
            if (idx <= m.start()) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(line.substring(idx, m.start()));
                int code = Integer.parseInt(zen2han(m.group(1)), 16);
                sb.appendCodePoint(code);
                idx = m.end();
            }
        }
        if (sb == null) {
            return line;
        }
        if (idx < line.length()) {
            sb.append(line.substring(idx));
        }
        return sb.toString();
    }
    
    /**
     * Counts each code in the gaiji range that had no table entry; parse dumps the counts at the
     * end.
     */
    private final Counter<String> unknownGaijiCounter = new Counter<String>();
    
    /**
     * Keyed by the orgcode uppercased, with the unicode attribute as value. addGaiji2Unicode looks
     * keys up with the hex text from the gaiji2unicode files, so a hit needs exactly the same
     * digits and case.
     */
    private final HashMap<String,String> uni2privMap = new HashMap<String,String>();

    /**
     * Reads in the platform default charset, because no charset is passed. A repeated orgcode
     * overwrites the earlier value. This must run before both gaiji2unicode loaders, which depend
     * on uni2privMap.
     */
    private void loadGaijiMap(String filename) throws Exception {
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        while((line = br.readLine()) != null) {
            Matcher m = GAIJI_LINE.matcher(line);
            if (m.find()) {
                String code = m.group(2).toUpperCase();
                String uni = m.group(1);
                uni2privMap.put(code, uni);
            }
        }
        br.close();
        // The count printed is the number of distinct orgcodes, not the number of matching lines.
        System.err.println("load " + uni2privMap.size() + " extra gaiji entries");
    }
    
    static final String WARN_CH = "<sup>*</sup>";
    
    /**
     * Writes into the static GAIJI2TXT, so the loaded entries affect every instance. main runs
     * this first, so a later loader that uses the same code replaces the entry loaded here.
     */
    private void loadLVGaijiMap(String filename) throws Exception {
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        while((line = br.readLine()) != null) {
            Matcher m = MAP_LINE.matcher(line);
            if (m.find()) {
                String code = m.group(1).toUpperCase();
                // Character.toString(int) yields a surrogate pair for code points above U+FFFF; a
                // non-hex group cannot occur because the pattern only admits hex digits.
                int c = Integer.parseInt(m.group(2), 16);
                GAIJI2TXT.put(code, Character.toString(c));
            }
        }
        br.close();
    }
    
    /**
     * Stores, and overwrites, the HTML for one code. For example, ebcode "A121" with unicode
     * "4E00" and no warning gives "/&#x4E00; <img src=\"i/A121.JPG\"/>/".
     */
    private void addGaiji2Unicode(String ebcode, String unicode, boolean bWarn) {
        // bWarn appends a superscript '?' right after the character, before the image.
        String warn = bWarn ? "<sup>?</sup>" : "";
        // Hex text that does not parse throws NumberFormatException, which propagates out of main
        // and stops the run.
        int code = Integer.parseInt(unicode, 16);
        // Code points below 0x20000 are written as numeric references; higher ones are replaced by
        // the code point GaijiMap.xml pairs with them. Without a pairing the reference is escaped
        // as &amp;#x so it shows as text. Every form is followed by the gaiji image and wrapped in
        // slashes.
        if (code < 0x20000) {
            GAIJI2TXT.put(ebcode, "/&#x" + unicode + ";" + warn + " <img src=\"i/" + ebcode +".JPG\"/>/");
        } else {
            String priv = uni2privMap.get(unicode);
            if (priv != null) {
                GAIJI2TXT.put(ebcode, "/&#x" + priv + ";" + warn + " <img src=\"i/" + ebcode +".JPG\"/>/");
            } else {
                System.err.println("私的コード不明：" + ebcode);
                GAIJI2TXT.put(ebcode, "/&amp;#x" + unicode + ";" + warn + " <img src=\"i/" + ebcode +".JPG\"/>/");
            }            
        }
    }
    
    /**
     * Reads tab-separated UTF-8 rows, using column 0 as the code and column 3 as the hex code
     * point. main calls this before loadUnknownGaiji2Unicode, so the HTML file wins for a code
     * listed in both.
     */
    private void loadGaiji2Unicode(String filename) throws Exception {
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while((line = br.readLine()) != null) {
            String[] v = line.split("\t");
            // split drops trailing empty fields, so a row whose fourth field is empty may have
            // only three elements; both cases are skipped here.
            if (v.length >= 4 && v[3].length() > 0) {
                addGaiji2Unicode(v[0], v[3], false);
            }
        }
        br.close();
    }

    /**
     * Rows that do not match LINE, such as headers and other markup, are skipped silently.
     */
    private void loadUnknownGaiji2Unicode(String filename) throws Exception {
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while((line = br.readLine()) != null) {
            Matcher m = LINE.matcher(line);
            if (!m.find()) {
                continue;
            }
            String ebcode = m.group(1);
            String unicode = m.group(2);
            // Any text after the reference in the last cell marks the mapping as uncertain, which
            // adds the superscript '?'.
            boolean hasComment = m.group(3) != null && m.group(3).length() > 0;
            if (!hasComment) {
                addGaiji2Unicode(ebcode, unicode, false);
            } else {
                addGaiji2Unicode(ebcode, unicode, true);
            }
        }
        br.close();
    }
    
    /**
     * The two dt-start sequences have the same length, which lets ep2html skip either one by
     * EP_DT_START_KANJI.length().
     */
    private static final String EP_DT_START_BUSHU = "<1F09><0001><1F41><0160>";
    private static final String EP_DT_START_KANJI = "<1F09><0002><1F41><0160>";
    /**
     * A line body that starts with this sequence is dropped unless its position is referenced or
     * indexed.
     */
    private static final String EP_ANKER = "<1F09><9999>";
    /**
     * Six characters, the width of one "<XXXX>" tag; a two-tag sequence such as "<1F09><0002>"
     * spans 12.
     */
    private static final int EPTAG_LEN = "<xxxx>".length();
    
    /**
     * Strips the leading zeros of the block and exactly one leading zero of the offset. For
     * example, "<1F62>[00012A:0340]" yields "12A" + "340" = "12A340".
     */
    private static final Pattern EP_REF = Pattern.compile("<1F62>\\[0*([0-9A-F]+):0([0-9A-F]+)\\]");

    /**
     * True when the last line that ran to the end of ep2html contained code 0080. A following 0080
     * then adds a space instead of opening a new paragraph with the marker.
     */
    private boolean prevJukugo = false;
    /**
     * Set by code 0003 after it opens a dt; the next 0053, 0054 or 0066 closes that dt with
     * jukugoDtEnd and clears the flag.
     */
    private boolean inJukugoDT = false;
    /**
     * Holds the first non-null index keys seen since the last reset. It is reset when a jukugo dt
     * closes and when parse starts a new entry.
     */
    private String dtKeys = null;
    /**
     * Collects the numbers taken from 0020 and 0032 lines; normalize writes them out as key
     * elements and clears the list.
     */
    private final LinkedList<String> kanjiNos = new LinkedList<String>();

    /**
     * Works on the whole line body, not only the text after the code. For example,
     * "<1F09><0020>１２３４" loses both tags and becomes "1234".
     */
    private void addKanjiNo(String line) {
        line = line.replaceAll("<[0-9A-F]+>", "");
        line = zen2han(line);
        kanjiNos.add(line);
    }
    
    /**
     * The MakeImages pattern supplies groups 1 and 2 for the filename and an optional caption in
     * group 3. A line that does not match only prints a warning and appends nothing.
     */
    private void handleImage(StringBuilder sb, String line) {
        Matcher m = MakeImages.SINGLE_IMAGE.matcher(line);
        if (!m.find()) {
            System.err.println("図形異常：" + line);
            return;
        }
        String filename = MakeImages.pos2filename(m.group(1), m.group(2));
        String comment = m.group(3);
        sb.append("<img src=\"g/");
        sb.append(filename);
        sb.append("\"/>");
        if (comment != null && comment.length() > 0) {
            sb.append(comment);
        }
        sb.append("　");
    }
    
    // return html fragment, or an empty string when the line is skipped
    private String ep2html(String line, HashSet<String> refs, IndexManager idxMgr) {
        line = makeUTFChar(line);
        // Runs after makeUTFChar, so only asterisks that remain literal in lines carrying 0062
        // become ASCII.
        if (line.contains("<1F09><0062>")) {
            line = line.replace('＊', '*');
        }
        StringBuilder sb = new StringBuilder();
        // True copies chars as they are; 1F04 switches to converting each char through zen2han
        // until 1F05 switches back.
        boolean bZenkaku = true;
        int i = line.indexOf(']');
        // Spaces inside the position count as zeros. For example, "[ 12A:800]" gives {"012A",
        // "800"}, and the branch below turns that into block 12B at offset "000", so pos is
        // "12B000".
        String[] v = line.substring(1, i).replace(" ", "0").split(":");
        if (v[1].equals("800")) {
            v[0] = String.format("%X", Integer.parseInt(v[0], 16) + 1);
            v[1] = "000";
        }
        // pos must have the same form as the keys built in findRefs and the link targets built in
        // normalize, or references, ids and hrefs will not match; so every block drops its
        // leading zeros.
        String pos = String.format("%X", Integer.parseInt(v[0], 16)) + v[1];
        boolean isRefered = refs.contains(pos);
        // A position known to the index counts as referenced even without a link to it. Its keys
        // are also kept for the jukugo dt unless earlier keys are still pending.
        String keys = idxMgr.getKey(pos);
        if (keys != null) {
            isRefered = true;
            if (dtKeys == null) {
                dtKeys = keys; 
            }
        }
        i++;
        String linebody = line.substring(i);
        if (!isRefered && linebody.startsWith(EP_ANKER)) {
            return "";
        }
        boolean inDT = false;
        // When the line is referenced, each paragraph break in it carries the position as its id,
        // and the position is recorded in posSet.
        String brRetP;
        if (isRefered) {
            brRetP = "</p>" + RET + "<p id=\"" + pos +"\">";
            posSet.add(pos);
        } else {
            brRetP = "</p>" + RET + "<p>";
        }
        // Closes the current dd and opens a dt for an inner headword, carrying this line's
        // position as its id.
        String newJukugoDt = "</p></dd>" + RET + "<dt id=\"" + pos +"\" noindex=\"1\">";
        String jukugoDtEnd;
        // Built once per line from dtKeys as it stands after the lookup above.
        if (dtKeys != null) {
            jukugoDtEnd = "</dt>" + dtKeys + "<dd>" + RET + "<p>";
        } else {
            jukugoDtEnd = "</dt><dd>" + RET + "<p>";
        }
        boolean hasJukugo = false;
        boolean hasJukugoYomi = false;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '<') {
                // Takes the four chars after '<', which assumes a complete tag; a truncated tag at
                // the end of the line makes substring throw.
                String code = line.substring(i + 1, i + 5);
                switch(code) {
                case "1F4D": {   // image
                    // The whole span from <1F4D> through the matching <1F6D> goes to handleImage.
                    // A missing end tag drops the entire line.
                    int end = line.indexOf("<1F6D>", i);
                    if (end < 0) {
                        System.err.println("<1F6D>不明");
                        System.err.println(line);
                        return "";
                    }
                    end += EPTAG_LEN;
                    handleImage(sb, line.substring(i, end));
                    i = end;
                    continue;
                }
                // Codes of this kind come as a pair of tags, "<1F09><XXXX>"; the two dt-start
                // pairs open a dt instead of taking the switch below.
                case "1F09":    String codeX = line.substring(i);
                if (codeX.startsWith(EP_DT_START_BUSHU) || codeX.startsWith(EP_DT_START_KANJI)) {
                    if (!closeTags.isEmpty()) {
                        System.err.println("missing closeTags before " + pos);
                    }
                    // Clearing isRefered only affects later dt starts in this line, because brRetP
                    // was already built with the id.
                    if (isRefered) {
                        sb.append("<dt id=\"" + pos + "\" noindex=\"1\">");
                        isRefered = false;
                    } else {
                        sb.append("<dt>");
                    }
                    inDT = true;
                    i += EP_DT_START_KANJI.length();
                    inJukugoDT = false;
                    continue;
                }
                // Reads the second tag's code. For "<1F09><0002>" this is chars 7 to 10, "0002".
                String code2 = line.substring(i + 7, i + 11);
                switch(code2) {
                case "0002":
                    sb.append(brRetP);
                    break;
                case "0003":
                    sb.append(newJukugoDt);
                    inJukugoDT = true;
                    break;
                // Discards the whole line, including anything already built, and skips the
                // prevJukugo update at the end.
                case "0007":
                    return "";
                case "0008":
                    sb.append(brRetP);
                    break;
                case "0010":
                    sb.append(brRetP);
                    break;
                case "0011":
                    sb.append(brRetP);
                    break;
                case "0012":
                    sb.append("　");
                    break;
                case "0013":
                    break;
                case "0014":
                    sb.append(brRetP);
                    break;
                case "0055":
                    sb.append(brRetP + "　");
                    break;
                case "0056":
                    sb.append(brRetP + "　　");
                    break;
                case "0067":
                    sb.append("　");
                    hasJukugoYomi = true;
                    break;
                // Writes the label, then collects the number from the entire line body; the body
                // text is still copied after it.
                case "0020":
                case "0032":
                    sb.append(brRetP + "漢字番号：");
                    addKanjiNo(linebody);
                    break;
                case "0021":
                case "0022":
                case "0023":
                case "0024":
                    sb.append("　");
                    break;
                case "0025":
                case "0026":
                case "0027":
                case "0028":
                case "0030":
                case "0031":
                case "0033":
                case "0034":
                case "0035":
                case "0036":
                case "0037":
                case "0038":
                case "0039":
                    sb.append(brRetP);
                    break;
                case "0040":
                case "0041":
                case "0042":
                case "0043":
                case "0044":
                    sb.append(brRetP);
                    break;
                case "0060":
                    sb.append(brRetP);
                    break;
                case "0050":
                    sb.append(brRetP);
                    break;
                case "0051":
                    sb.append(brRetP);
                    break;
                case "0052":
                    sb.append(brRetP);
                    break;
                // Codes 0053 and 0054 close an open jukugo dt, with the pending keys, and
                // otherwise act as a paragraph break.
                case "0053":
                    if (inJukugoDT) {
                        sb.append(jukugoDtEnd);
                        inJukugoDT = false;
                        dtKeys = null;
                    } else {
                        sb.append(brRetP);
                    }
                    break;
                case "0054":
                    if (inJukugoDT) {
                        sb.append(jukugoDtEnd);
                        inJukugoDT = false;
                        dtKeys = null;
                    } else {
                        sb.append(brRetP);
                    }
                    break;
                case "0070":
                    sb.append(brRetP);
                    break;
                case "0084":
                case "0082":
                case "9999": // 何も出力しない
                    break;
                case "0068":
                    sb.append(brRetP);
                    break;
                // Code 0066 only closes an open jukugo dt and emits nothing otherwise.
                case "0066":
                    if (inJukugoDT) {
                        sb.append(jukugoDtEnd);
                        inJukugoDT = false;
                        dtKeys = null;
                    }
                    break;
                case "0062":
                    sb.append(" ");
                    break;
                case "0090":
                    sb.append(brRetP);
                    break;
                case "0063":
                case "0064":
                case "0065":
                    sb.append(brRetP);
                    break;
                case "0061":
                    sb.append(brRetP);
                    sb.append("　");
                    break;
                // Consecutive lines with 0080 are joined by a full-width space. Only the first one
                // opens a paragraph with the "■ " marker.
                case "0080":
                    hasJukugo = true;
                    if (prevJukugo) {
                        sb.append("　");
                    } else {
                        sb.append(brRetP + "■ ");
                    }
                    break;
                case "0081":
                    sb.append(brRetP);
                    break;
                case "0083":
                case "0085":
                case "0086":
                    sb.append(brRetP);
                    break;
                // Any code not listed ends the program with status 1, so each new code in the
                // input must be added to this switch.
                default:
                    System.err.println("Unknown 1F09 " + code2);
                    System.exit(1);
                }
                // Skips both tags of the pair, 12 chars.
                i += EPTAG_LEN * 2;
                continue;
                
                // Skips the three tags, then everything through the second ']' that follows, so
                // the two bracketed parts after the tags leave no text.
                case "1F4A":    // audio reference
                    sb.append("　音声");
                    i += 3 * EPTAG_LEN;
                    i = line.indexOf(']', i);
                    i = line.indexOf(']', i + 1) + 1;
                    continue;
                // Ends a dt opened in this line and inserts this line's index keys before the dd.
                case "1F61":
                    if (inDT) {
                        if (keys != null) {
                            sb.append("</dt>" + keys + "<dd><p>");
                        } else {
                            sb.append("</dt><dd><p>");
                        }
                        inDT = false;
                    }
                    i += EPTAG_LEN;
                    continue;
                case "1F04":
                    bZenkaku = false;
                    i += EPTAG_LEN;
                    continue;
                case "1F05":
                    bZenkaku = true;
                    i += EPTAG_LEN;
                    continue;
                // Values 0000 and 0003 open bold, except inside a dt; 0001 opens italic. Any other
                // value opens nothing, but its two tags are still skipped.
                case "1FE0":    // 属性開始
                    switch(line.substring(i + 7, i + 11)) {
                    case "0000":
                    case "0003":
                        if (!inDT) {
                            sb.append("<b>");
                            closeTags.addFirst("</b>");
                        }
                        break;
                    case "0001":
                        sb.append("<i>");
                        closeTags.addFirst("</i>");
                        break;
                    }
                    i += 2 * EPTAG_LEN;
                    continue;
                case "1FE1":    // 属性終了
                    // Emits every pending close tag in most-recent-first order, then empties the
                    // list.
                    for (String closeTag : closeTags) {
                        sb.append(closeTag);
                    }
                    closeTags.clear();
                    i += EPTAG_LEN;
                    continue;
                // A missing <1FE3> drops the entire line.
                case "1FE2":    // skip everything up to <1FE3>
                    int end = line.indexOf("<1FE3>", i);
                    if (end < 0) {
                        System.err.println("<1FE3>なし");
                        System.err.println(line);
                        return "";
                    }
                    i = end + EPTAG_LEN;
                    continue;
                }
                // String comparison works because the code is four uppercase hex digits. An
                // unknown code is counted and shown as its image followed by the code text.
                if ("A121".compareTo(code) <= 0 && code.compareTo("FE7E") <= 0) {
                    String t = GAIJI2TXT.get(code);
                    if (t != null) {
                        sb.append(t);
                    } else {
                        unknownGaijiCounter.add(code);
                        sb.append("<img src=\"i/");
                        sb.append(code);
                        sb.append(".JPG\" /> ");
                        sb.append(code);
                    }
                    i += EPTAG_LEN;
                    continue;
                }
                // Tags that are neither gaiji nor mapped are dropped, along with their six chars.
                String tag = eb2htmlMap.get(code);
                if (tag != null) {
                    sb.append(tag);
                }
                i += EPTAG_LEN;
                continue;
            }
            if (bZenkaku) {
                sb.append(c);
            } else {
                sb.append(zen2han(c));
            }
            i++;
        }
        String l = sb.toString();
        // dt not closed within this line
        if (inDT) {
            l += "</dt>" + (keys != null ? keys : "") + "<dd><p>";
        }
        // Updated only by calls that reach this point; lines that return early leave the previous
        // value.
        prevJukugo = hasJukugo;
        // A trailing full-width space after 0067 keeps this line's text apart from the text of the
        // next line.
        if (hasJukugoYomi) {
            l += "　";
        }
        return l;
    }
    
    /**
     * The first pass uses the same charset and header skip as parse, so both passes see the same
     * lines. Keys combine block and offset, stripped of zeros as EP_REF captures them, and
     * duplicates collapse in the set.
     */
    private HashSet<String> findRefs(String filename) throws Exception {
        HashSet<String> refs = new HashSet<String>(); 
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
        // skip the two header lines
        br.readLine();
        br.readLine();
        String line;
        while((line = br.readLine()) != null) {
            Matcher m = EP_REF.matcher(ZephyrUtil.foldRef800(line));
            while (m.find()) {
                refs.add(m.group(1) + m.group(2));
            }
        }
        br.close();
        System.err.println("found " + refs.size() + " unique refs");
        return refs;
    }

    private String normalize(String dd) {
        // Normalizes the spacing before a bold number such as "(<b>3</b>)" at the start of a
        // paragraph to one full-width space.
        dd = dd.replaceAll("(<p[^>]*>)[　 ]*(\\(<b>[0-9]+</b>\\))", "$1　$2");
        dd = dd.replaceAll("(<p[^>]*>　*<i>[a-z]+</i>(, *<i>[a-z]+</i>)*) *", "$1　");
        // turn {a}...{/a}[block:offset] into links
        dd = dd.replaceAll("\\{a\\}([^\\{\\}]+?)\\{/a\\}\\[0*([0-9A-F]+):0([0-9A-F]+)\\]", 
                "<a href=\"#$2$3\">$1</a>");
        dd = dd.replaceAll("[　 ]+</p>", "</p>");
        dd = dd.replaceAll("<p[^>]*></p>", "");
        dd = dd.replace("<p><jp/></p><p>", "<p><jp/>");
        dd = dd.replaceAll("=0>=0>\\[[0-9A-F]+:[0-9A-F]+\\]", "");
        // dt末尾の空白を除去
        dd = dd.replaceAll("　+</dt>", "</dt>");

        // The triangle is wrapped in sup wherever it occurs in the entry.
        dd = dd.replace("△", "<sup>△</sup>");
        // 漢字番号をキーとして追加
        if (kanjiNos.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String no: kanjiNos) {
                sb.append("<key type=\"表記\">");
                sb.append(no);
                sb.append("</key>");
            }
            String noKey = sb.toString();
            dd = dd.replaceFirst("<dd>", noKey + "<dd>");
            kanjiNos.clear();
        }
        // The first id-bearing dt whose text is wrapped in 《》 becomes an h1. The dd opening tag
        // after it is removed, while any keys between the two are kept.
        dd = dd.replaceFirst("<dt id=\"(.+?)\" noindex=\"1\">(《.+?》)</dt>(.+?)<dd>", 
                "<h1 id=\"$1\" noindex=\"1\">$2</h1>$3");
        // 末尾の余分な</dd>を除去
        dd = dd.replaceFirst("(<p>[0-9]+画 .+</a></p>)</dd>", "$1");
        return dd;
    }

    /**
     * Frames the entries with html and body tags. Progress goes to standard error as a dot every
     * 1000 entries, or as the ten-thousands digit at each multiple of 10000; at 20000, for
     * example, it prints "2".
     */
    private void parse(String filename, IndexManager idxMgr) throws Exception {
        HashSet<String> refs = findRefs(filename);
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
        // skip the two header lines
        br.readLine();
        br.readLine();
        StringBuilder sb = null;
        System.out.println("<html><body>");
        String line;
        int nEntry = 0;
        while((line = br.readLine()) != null) {  
            line = ZephyrUtil.foldRef800(line.trim());
            if (line.isEmpty()) {
                continue;
            }
            String html = ep2html(line, refs, idxMgr);
            if (html.isEmpty()) {
                continue;
            }
            // The first non-empty fragment starts the buffer whether or not it begins a dt.
            if (sb == null) {
                sb = new StringBuilder();
                dtKeys = null;
            } else if (html.startsWith("<dt") && sb != null) {
                String out = normalize(sb.toString() + "</p></dd>");
                System.out.println(out);
                dtKeys = null;
                sb = new StringBuilder();
                nEntry++;
                if ((nEntry % 1000) == 0) {
                    if ((nEntry % 10000) == 0) {
                        System.err.print(nEntry/10000);
                    } else {
                        System.err.print(".");
                    }
                }
            }
            sb.append(html);
        }
        br.close();
        // Flushes the last entry. When no line produced output, only the html and body wrapper is
        // printed.
        if (sb != null) {
            System.out.println(normalize(sb.toString() + "</p></dd>"));
        }
        System.out.println("</body></html>");
        System.err.println();
        System.err.println(nEntry + " entries");
        unknownGaijiCounter.dump();
    }

    /**
     * Needs three arguments: the dump, then the two files for the IndexManager. The loaders read
     * fixed names from the working directory. GaijiMap.xml must load before both gaiji2unicode
     * files, and each later loader overwrites earlier entries for the same code.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: java MakeBodyHtml kangorin.txt hyoki.txt kana.txt");
            return;
        }
        ZephyrUtil.setUTF8Ouput();
        MakeBodyHtml app = new MakeBodyHtml();
        IndexManager idxMgr = new IndexManager(args[1], args[2]);
        app.loadLVGaijiMap("NKGORIN2.map");
        app.loadGaijiMap("GaijiMap.xml");
        app.loadGaiji2Unicode("gaiji2unicode.txt");
        app.loadUnknownGaiji2Unicode("gaiji2unicode.html");
        app.parse(args[0], idxMgr);
    }
}
