/*
 * Converts a tagged text dump of a dictionary body, read as Windows-31J, into one HTML page on
 * standard output. Each line begins with a "[block:offset]" position, followed by text and
 * six-character tags such as "<1F04>". parse first runs findRefs over the file to collect the
 * positions that links point to, then reads the file again and turns each line into HTML with
 * ep2html. Lines are gathered into <dt>…</dt><dd><p>…</p></dd> entries that begin at each dt, and
 * each entry passes through normalize, which turns link markers into anchors. Font close tags in
 * closeTags carry over between lines, and unknownHanSet collects the characters zen2han could not
 * convert, reported on stderr at the end.
 */
package zephyr.iwanami.koujien;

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

import zephyr.util.ZephyrUtil;

public class MakeBodyHtml {
    
    /**
     * Full-width to half-width table used by zen2han, filled in the static block below.
     */
    private static final HashMap<Character, Character> zenhanMap 
        = new HashMap<Character, Character>();
    /**
     * Sorted, so the final warning lists unconvertible characters in code order; static, so it
     * accumulates over every line.
     */
    private static final TreeSet<Character> unknownHanSet = new TreeSet<Character>();
    
    MakeBodyHtml() throws Exception {}
    
    /**
     * converts a 全角 character to 半角;
     * characters without a known conversion are recorded and returned as is
     */
    private static char zen2han(char c) {
        // easy cases
        if ('０' <= c && c <= '９') {
            // The full-width ranges are contiguous, so the offset carries over: 'Ｂ' is 'Ａ'+1 and
            // becomes 'A'+1 = 'B'.
            return (char) ('0' + (c - '０'));
        }
        if ('Ａ' <= c && c <= 'Ｚ') {
            return (char) ('A' + (c - 'Ａ'));
        }
        if ('ａ' <= c && c <= 'ｚ') {
            return (char) ('a' + (c - 'ａ'));
        }
        // Plain ASCII passes through unchanged.
        if (c <= '~') {
            return c;
        }
        
        // dictionary
        Character han = zenhanMap.get(c);
        if (han != null) {
            return han;
        }
        
        // unknown character?
        unknownHanSet.add(c);
        return c;
    }
    
    static {
        // 全角 -> 半角 conversion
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
        zenhanMap.put('’', '\''); // U+2019
        zenhanMap.put('：', ':');
        zenhanMap.put('；', ';');
        zenhanMap.put('＆', '&');
        zenhanMap.put('＾', '^');
        zenhanMap.put('｜', '|'); // U+FF5C
        zenhanMap.put('＝', '=');
        zenhanMap.put('・', '·'); // U+30FB
        zenhanMap.put('・', '·');
        zenhanMap.put('・', '·');
        zenhanMap.put('％', '%');
        zenhanMap.put('｛', '{');
        zenhanMap.put('｝', '}');
        
        // characters kept as they are
        String zenzen = "\u30fc\u300a\u300b\u2015\u3008\u3009\u25c6\u00b0\u21d2\u00b4\uff40\u2032\u2033\uffe0\u2026\u4e00\uff1c\uff1e\u00a7\u00a8\u00d7\u2191\u2193\u300c\u300d\uff5e\u2018\uffe3]";
        // Characters listed here map to themselves, so they pass through without being reported as
        // unknown.
        for (int i = 0; i < zenzen.length(); i++) {
            char c = zenzen.charAt(i);
            zenhanMap.put(c, c);
        }
    }
    
    private final static String BR = "<br>";
    
    /**
     * Tag codes with a fixed HTML replacement; {a} and {/a} are placeholders that checkHref later
     * turns into anchors or removes.
     */
    private final static HashMap<String, String> eb2htmlMap; 
    static {
        eb2htmlMap = new HashMap<String, String>();
        eb2htmlMap.put("1F0A", BR);
        eb2htmlMap.put("1F42", "{a}");
        eb2htmlMap.put("1F62", "{/a}");
        eb2htmlMap.put("1F06", "<sub>");
        eb2htmlMap.put("1F07", "</sub>");
        eb2htmlMap.put("1F0E", "<sup>");
        eb2htmlMap.put("1F0F", "</sup>");
    }
    
    private final static String EP_DT_START = "<1F09><0001>";
    private final static String EP_ANKER = "<1F09><9999>";
    private final static String EP_BODY_END = "<1F03>";
    private final static String EP_FIGURE = "<x=0,y=0><w=0,h=0>";
    /**
     * Every tag "<xxxx>" is six characters long, so skips are counted in multiples of this.
     */
    private final static int EPTAG_LEN = "<xxxx>".length();
    
    /**
     * Pending close tags, most recent first; held on the instance, so a font start on one line can
     * be closed by a font end on a later line.
     */
    private final LinkedList<String> closeTags = new LinkedList<String>();
    
    /**
     * Returns the HTML for one line, or "" for unreferenced anchor lines and figure lines; refs
     * decides whether the first dt on the line gets an id equal to its position.
     */
    private String ep2html(String line, HashSet<String> refs) {
        StringBuilder sb = new StringBuilder();
        
        boolean bZenkaku = true;
        
        // extract the position [x:y] at the head of the line
        int i = line.indexOf(']');
        // Takes the text between '[' and the first ']', turns spaces into zeros and splits it into
        // a hex block and an offset.
        String[] parts = line.substring(1, i).replace(" ", "0").split(":");
        // offset 800 is treated as the start of the next block
        if (parts[1].equals("800")) {
            // Example: "[1A3:800]" becomes block "1A4" and offset "000".
            parts[0] = String.format("%X", Integer.parseInt(parts[0], 16)+1);
            parts[1] = "000";
        }
        
        // Every block drops its leading zeros, as the keys from findRefs do.
        String pos = String.format("%X", Integer.parseInt(parts[0], 16)) + parts[1];
        // Example: block "0001A3" with offset "7F0" gives the key "1A37F0", which is looked up in
        // refs.
        boolean isRefered = refs.contains(pos); 
        
        // Steps past ']'; the loop below scans from here to the end of the line.
        i++;
        String main = line.substring(i);
        
        // skip anchors nobody refers to
        if (!isRefered && main.startsWith(EP_ANKER)) {
            return "";
        }
        
        // skip figure head
        if (main.contains(EP_FIGURE)) {
            return "";
        }
        
        boolean inDT = false;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '<') {
                // tag code, e.g. "1F04" of <1F04>
                String code = line.substring(i + 1, i + 5);
                switch (code) {
                case "1F04": // <半角>
                    bZenkaku = false;
                    i += EPTAG_LEN;
                    continue;
                case "1F05": // <全角>
                    bZenkaku = true;
                    i += EPTAG_LEN;
                    continue;
                case "1F09":
                    main = line.substring(i);
                    // A dt start tag emits <dt>, and any close tag still pending at this point is
                    // reported because the previous entry never closed it.
                    if (main.startsWith(EP_DT_START)) {
                        if (!closeTags.isEmpty()) {
                            System.err.println("missing closeTags before " + pos);
                        }
                        // Only the first dt on a referenced line gets the id, because isRefered is
                        // cleared here.
                        if (isRefered) {
                            sb.append("<dt id=\"" + pos + "\">");
                            isRefered = false;
                        } else {
                            sb.append("<dt>");
                        }
                        inDT = true;
                        i += EP_DT_START.length();
                        continue;
                    }
                    // skip the tag and its argument
                    i += 2 * EPTAG_LEN;
                    continue;
                case "1F4A":
                    // sound: put a marker and skip the tag, its arguments and positions
                    sb.append("　音声");
                    // Skips three tags, then moves past the two ']' characters that end the two
                    // bracketed positions following the sound tag.
                    i += EPTAG_LEN + EPTAG_LEN + EPTAG_LEN;
                    i = line.indexOf(']', i);
                    i = line.indexOf(']', i+1) + 1;
                    continue;
                case "1F61":
                    i += EPTAG_LEN;
                    main = line.substring(i);
                    // a trailing line break ends the headword
                    if (main.equals("<1F0A>") && inDT) {
                        // The <1F0A> itself is still processed next and adds <br> after <dd><p>;
                        // normalize later removes that "<p><br>".
                        sb.append("</dt><dd><p>");
                        inDT = false;
                    }
                    continue;
                case "1FE0": { // font start: <1FE0><xxxx>
                    // The font code is the second tag: characters 7 to 10 after '<' in
                    // "<1FE0><xxxx>".
                    String code2 = line.substring(i + 7, i + 11);
                    switch (code2) {
                    case "0000":
                    case "0003":
                    case "0041":
                        // Bold is not opened inside a headword, and then no close tag is pushed;
                        // italic is opened anywhere.
                        if (!inDT) {
                            sb.append("<b>");
                            closeTags.addFirst("</b>");
                        }
                        break;
                    case "0001":
                        sb.append("<i>");
                        closeTags.addFirst("</i>");
                        break;
                    default:
                        break;
                    }
                    i += 2 * EPTAG_LEN;
                    continue;
                }
                case "1FE1": // font end
                    // Close tags are emitted in stack order, innermost first, and the stack is
                    // emptied for the next font start.
                    for (String closeTag : closeTags) {
                        sb.append(closeTag);
                    }
                    closeTags.clear();
                    i += EPTAG_LEN;
                    continue;
                default:
                    break;
                }
                i += EPTAG_LEN;
                // Codes are four uppercase hex digits, so string comparison orders them
                // numerically; codes in this range become a numeric character reference such as
                // "&#xA126;".
                if (code.compareTo("A121") >= 0 && code.compareTo("FE7E") <= 0) {
                    sb.append("&#x");
                    sb.append(code);
                    sb.append(";");
                } else {
                    // Other codes use the fixed table; codes missing from it are dropped together
                    // with their six characters.
                    String tag = eb2htmlMap.get(code);
                    if (tag != null) {
                        sb.append(tag);
                    }
                }
                continue;
            } else {
                // In full-width mode characters pass unchanged; in half-width mode zen2han
                // converts them.
                if (bZenkaku) {
                    sb.append(c);
                } else {
                    sb.append(zen2han(c));
                }
                i++;
            }
        }
        String result = sb.toString();
        // close a headword left open at the end of the line
        if (inDT) {
            result += "</dt><dd><p>";
        }
        return result;
    }
    
    // reference target position after {/a}
    private final static Pattern EP_REF1
        = Pattern.compile("<1F62>\\[0*([0-9A-F]+):0([0-9A-F]+)\\]");
    // link text followed by its target position
    private final static Pattern EP_REF2
        = Pattern.compile("\\{a\\}([^\\{\\}]+?)\\{/a\\}\\[0*([0-9A-F]+):0([0-9A-F]+)\\]");
    
    /**
     * Collects link targets as keys made of the hex block and offset, with EP_REF1 dropping the
     * block's leading zeros and one leading zero of the offset, e.g. "<1F62>[00001A3:07F0]" gives
     * "1A37F0". Reading stops at the body end line.
     */
    private HashSet<String> findRefs(String filename) throws Exception {
        HashSet<String> refs = new HashSet<String>();
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in,
            "Windows-31J"));
        // skip the two header lines
        br.readLine();
        br.readLine();
        String line;
        while ((line = br.readLine()) != null) {
            if (line.endsWith(EP_BODY_END)) {
                break;
            }
            Matcher m = EP_REF1.matcher(ZephyrUtil.foldRef800(line));
            while (m.find()) {
                refs.add(m.group(1) + m.group(2));
            }
        }
        br.close();
        System.err.println("found " + refs.size() + " unique refs");
        return refs;
    }
    
    /**
     * Copies the text between link matches. Each {a}text{/a}[block:offset] becomes an anchor to
     * "#" plus its key when the key is in refs, or just the text otherwise, so the bracketed
     * position is removed either way. Example: "{a}あか{/a}[0001A3:07F0]" with "1A37F0" in refs
     * yields <a href="#1A37F0">あか</a>.
     */
    private String checkHref(String dd, HashSet<String> refs) {
        StringBuilder sb = new StringBuilder();
        int idx = 0;
        Matcher m = EP_REF2.matcher(dd);
        while (m.find()) {
            if (idx < m.start()) {
                sb.append(dd.substring(idx, m.start()));
            }
            String refid = m.group(2) + m.group(3);
            if (refs.contains(refid)) {
                sb.append("<a href=\"#");
                sb.append(refid);
                sb.append("\">");
                sb.append(m.group(1));
                sb.append("</a>");
            } else {
                sb.append(m.group(1));
            }
            idx = m.end();
        }
        if (idx < dd.length()) {
            sb.append(dd.substring(idx));
        }
        return sb.toString();
    }
    
    private String normalize(String dd, HashSet<String> refs) {
        // Links are resolved first; then line breaks directly after <p> or directly before </dt>
        // or </p> are removed.
        dd = checkHref(dd, refs);
        dd = dd.replace("<p><br>", "<p>");
        dd = dd.replace("<br></dt>", "</dt>");
        dd = dd.replace("<br></p>", "</p>");
        dd = dd.replace('【', '【');
        dd = dd.replace('】', '】');
        return dd;
    }
    
    // doc: <dt .... </dt><dd><p> ............. </p></dd>
    private void parse(String filename) throws Exception {
        // The file is read twice: once to collect link targets, so that ids are emitted only for
        // referenced positions, and once to convert.
        HashSet<String> refs = findRefs(filename);
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in,
            "Windows-31J"));
        // skip the two header lines
        br.readLine();
        br.readLine();
        // Buffer for the current entry; null until the first non-empty HTML arrives.
        StringBuilder sb = null;
        
        System.out.println("<html><body>"); 
        
        String line;
        while ((line = br.readLine()) != null) {
            line = ZephyrUtil.foldRef800(line.trim());
            if (line.isEmpty()) {
                continue;
            }
            if (line.endsWith(EP_BODY_END)) {
                break;
            }
            String html = ep2html(line, refs);
            if (!html.isEmpty()) {
                // A new entry starts whenever converted HTML begins with a dt: the buffered entry
                // is closed with </p></dd>, normalized and printed. HTML that comes before the
                // first dt stays in the first buffer.
                if (sb == null) {
                    sb = new StringBuilder();
                } else if (html.startsWith("<dt") && sb != null) {
                    System.out.println(normalize(sb.toString() + "</p></dd>", refs));
                    sb = new StringBuilder();
                }
                sb.append(html);
            }
        }
        br.close();
        
        // Flushes the last entry, which no following dt closes.
        if (sb != null) {
            System.out.println(normalize(sb.toString() + "</p></dd>", refs));
        }
        System.out.println("</body></html>");
        
        if (!unknownHanSet.isEmpty()) {
            System.err.println("WARN: Unknown Hankaku characters");
            System.err.println(unknownHanSet.toString());
        }
    }
    
    /**
     * Takes the input file path as its only argument and prints usage without it; exceptions from
     * parse are printed rather than rethrown.
     */
    public static void main(String[] argv) throws Exception {
        if (argv.length > 0) {
            ZephyrUtil.setUTF8Ouput();
        } else {
            System.err.println("Usage: java MakeBodyHtml SOME_DIR/koujienX.txt");
            return;
        }
        MakeBodyHtml app = new MakeBodyHtml();
        try {
            app.parse(argv[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
