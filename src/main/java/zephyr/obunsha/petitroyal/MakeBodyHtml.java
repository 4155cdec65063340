/*
 * Reads dictionary entries from an SQLite database and prints them to standard output as one HTML
 * document of dt/dd pairs. Progress and warnings go to standard error. A data version is picked
 * from the database file size or an explicit argument; it decides which literal text repairs
 * fixItem applies and, for newer data, which rows preload20131126 holds back and output splices in
 * after a named preceding entry. For each row, output repairs the HTML, takes the rank and
 * headword from the ITEM pattern, test-parses the entry through an XSL transform, and prints the
 * headword, alternate spellings, a conjugation reference and the body. Entries that fail the parse
 * test and unusable conjugation ids are collected and reported after the full pass.
 */
package zephyr.obunsha.petitroyal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import zephyr.util.UTF8toSJIS;
import zephyr.util.ZephyrUtil;

/**
 * One instance serves one run: invalidItems, invConj and preItemMap fill up during loadItems and
 * are read at its end.
 */
public class MakeBodyHtml {
    private static final TransformerFactory tFactory = TransformerFactory.newInstance();
    private final Transformer transformer;
    private final StreamResult nullOut;
    private final int version;
    private final PetitPDFRef pdfRef;
    /**
     * When true, output and preloading print extra trace lines to standard error.
     */
    private boolean DEBUG = false;

    MakeBodyHtml(String args[]) throws Exception {
        // The stylesheet path is relative to the working directory; the transformer is used only
        // by checkItem to test whether an entry parses.
        transformer = tFactory.newTransformer(new StreamSource("items2html.xsl"));
        // Transform output lands here and nothing reads it back; the one buffer, starting at 1
        // MiB, is shared by every checkItem call.
        nullOut = new StreamResult(new ByteArrayOutputStream(1048576));
        // version must be set here because every fixItem call and the branches in loadItems and
        // output depend on it.
        version = checkVersion(args);
        pdfRef = new PetitPDFRef();
        // The index must be loaded before output calls pdfRef.makeRef.
        pdfRef.init(new File("pdfindex.txt"));
    }

    /**
     * Literal pairs (old text, new text) applied to every entry for every version, in array order.
     * The first pair turns line feeds into spaces; for the two newest versions the line breaks are
     * already removed before this table runs.
     */
    private static final String REPLACES_COMMON [][] = {
            {"\n", " "},
            {"<br>", "<br/>"},
            {"<span class='stm'>éの<の記号</span>", "<span class='stm'>éの\u02caの記号</span>"},
            {"<td colspan='3' class='kju'>◆母音または無音のｈで始まる男性単数名詞の前ではcetを用い，リエゾンする</span></td>",
                    "<td colspan='3' class='kju'>◆母音または無音のｈで始まる男性単数名詞の前ではcetを用い，リエゾンする</td>"},
            {"<span class='yri'>semelles <i>compensees<</i></span>", "<span class='yri'>semelles <i>compensees</i></span>"},
            {"&copy;", "©"},
            {"<b>価値</b>を下げる&</span>", "<b>価値</b>を下げる</span>"},
            {"<table class='hyou'>  <tt>", "<table class='hyou'>  <tr>"},
            {"desquelles</span></td></tr></td></tr></table></span></td></tr>", "desquelles</td></tr></table></span></td></tr>"},
            {"<span class='yry'>綴り字記号</span> \u02ca  \u02cb \u02c6  \u0308 など</span>",
                    "<span class='yry'>綴り字記号</span> \u02ca  \u02cb \u02c6  \u0308 など"},
            {"<td>son <span class='phn'>s\u0254\u0303 ソ<span class='skan'>ン</span></td>", "<td>son <span class='phn'>s\u0254\u0303 ソ</span><span class='skan'>ン</span></td>"},
            {"<span class='phn'>se-za-mi</span></span>  </td></tr></table></span></td></tr><tr><td>",
                    "<span class='phn'>se-za-mi</span></td></tr></table></span></td></tr><tr><td>"},
            {"<td>ton <span class='phn'>t\u0254\u0303 ト<span class='skan'>ン</span></td>", "<td>ton <span class='phn'>t\u0254\u0303 ト</span><span class='skan'>ン</span></td>"},
            {"<span class='phn'>tut</span>となる</span><br />", "<span class='phn'>tut</span>となる</td></tr></table></span><br />"},
            {"<span class='phn'>tuz</span>となる</span><br />◆tousが代名詞のときは常に<span class='phn'>tus</span>と発音する</td></tr></table></span><span class='rsm'></span></td></tr>",
                    "<span class='phn'>tuz</span>となる<br />◆tousが代名詞のときは常に<span class='phn'>tus</span>と発音する</td></tr><span class='rsm'></span>"},
            {"<td>un <span class='phn'>\u0153\u0303 ア<span class='skan'>ン</span></td>", "<td>un <span class='phn'>\u0153\u0303 ア</span><span class='skan'>ン</span></td>"},
            {"<span class='ykg'>$激しい苦痛&</span>", "<span class='ykg'>激しい苦痛</span>"},
    };

    /**
     * Applied for every version from the second key upward, always before the newer tables.
     */
    private static final String REPLACES_20100831[][] = {
        {"<span class='gng'>新しい釘が古い釘を押し出す</span></td></tr>", "<span class='gng'>新しい釘が古い釘を押し出す</span></td></tr></td></tr></table></td></tr>"},
        {"（＝活用de<clinaison）", "（＝活用declinaison）"},
    };
    
    /**
     * Applied only to the header column in output: the first pair adds the conjugation button to
     * entry 29641 and the second strips the same button from 29642.
     */
    private static final String REPLACES_HEADER[][] = {
        {"<span class='mid' id='29641'>pouvoir<sup>1</sup></span>", "<span class='mid' id='29641'>pouvoir<sup>1</sup></span><input type='button' id='conjuBtn' value='活用表' onClick=\"showCTable('P5039')\" />"},
        {"<span class='mid' id='29642'>pouvoir<sup>2</sup></span><input type='button' id='conjuBtn' value='活用表' onClick=\"showCTable('P5039')\" />", "<span class='mid' id='29642'>pouvoir<sup>2</sup></span>"}
    };

    /**
     * Applied only for the two newest version keys.
     */
    private static final String REPLACES_20131126[][] = {
        {"告知欄</span>，<span class='ykg'>消息欄</span></td></tr>", "告知欄</span>，<span class='ykg'>消息欄</span>"},
        {"<span class='has'>populiste</span><span class='hns'>形</span><span class='hns'>名</span></td></tr></td></tr>",
              "<span class='has'>populiste</span><span class='hns'>形</span><span class='hns'>名</span></td></tr>"},
        {"<span class='ykg'><span class='gos'>古風</span>〔頭が〕髪を<span class='ykg'>剃", "<span class='gos'>古風</span><span class='ykg'>〔頭が〕髪を剃"},
        {"</td></tr><span class='hns'>女</span><span class='ykg'>クレオパトラ </span><span class='stm'>古代エジプトの女王</span><tr><td>", 
            "<span class='hns'>女</span><span class='ykg'>クレオパトラ </span><span class='stm'>古代エジプトの女王</span></td></tr>"},
        {"<tr><td><span class='mid' rank='13'>grattouiller, gratouiller</i>", "<tr><td><span class='mid' rank='13'>grattouiller, gratouiller"},
        {"<tr><td><span class='mid' rank='13'>Mars</i>", "<tr><td><span class='mid' rank='13'>Mars"},
        {"<span class='hat' pf='/' sf='/'>k\u0254\u0303-ple-tyd</span><span class='hns'>女</span><span class='ykg'>完全性</span><tr><td>", 
            "<span class='hat' pf='/' sf='/'>k\u0254\u0303-ple-tyd</span><span class='hns'>女</span><span class='ykg'>完全性</span></td></tr>"},
        {"<span class='ykg'>大きさの，寸法の； 規模に関する</span><tr><td>", 
            "<span class='ykg'>大きさの，寸法の； 規模に関する</span></td></tr>"},
        {"<span class='ykg'>\u7006<span class='rubi'>とく</span>聖</span>", "\u3000<span class='ykg'>\u7006<span class='rubi'>とく</span>聖</span>"},
    };
    /**
     * Applied only for the newest version key.
     */
    private static final String REPLACES_20151216[][] = {
        {"kal-va-do<span class='kyo'>\u02d0</span>s</span></span>", "kal-va-do<span class='kyo'>\u02d0</span>s</span>"}
    };

    
    /**
     * checkVersion returns one of these keys, and tests such as version >= VERKEY_20131126 rely on
     * their numeric order, so a newer key must be larger.
     */
    private static final int VERKEY_20100217 = 20100217;
    private static final int VERKEY_20100831 = 20100831;
    private static final int VERKEY_20131126 = 20131126;
    private static final int VERKEY_20151216 = 20151216;
    
    // 20100217 : 182184960
    // 20100831 : 182255616
    // 20131126 : 205667328
    // 20151216 : 249363456
    private static final long DBSIZE_20100217 = 182184960L;
    /**
     * Byte counts compared with File.length() in checkVersion; a match picks the version without
     * any argument.
     */
    private static final long DBSIZE_20100831 = 182255616L;
    private static final long DBSIZE_20131126 = 205667328L;
    private static final long DBSIZE_20151216 = 249363456L;
    
    /**
     * Tests the branches oldest first, each accepting a size match or an argument match, so the
     * earliest matching branch wins: a file of the second size with the third key as argument
     * still yields the second key. A known size with an unrecognised argument is accepted; an
     * unknown size with no argument falls back to the newest key, and with an unrecognised
     * non-empty argument it throws.
     */
    private int checkVersion(String args[]) throws Exception {
        // Same default path and argument position as main, so both refer to the same file; a
        // missing file reports length 0 and matches no size.
        final File db = new File(args.length == 0 ? "petit.sql" : args[0]);
        final String ver = args.length >= 2 ? args[1] : "";
        System.err.println("ファイルサイズ:" + db.length());
        if ( db.length() == DBSIZE_20100217 ||
                ver.equals(Integer.toString(VERKEY_20100217))) {
            System.err.println("2010/02/17版データとして処理します");
            return VERKEY_20100217;
        } else if ( db.length() == DBSIZE_20100831 ||
                ver.equals(Integer.toString(VERKEY_20100831))) {
            System.err.println("2010/08/31版データとして処理します");
            return VERKEY_20100831;
        } else if ( db.length() == DBSIZE_20131126 ||
                ver.equals(Integer.toString(VERKEY_20131126))) {
            System.err.println("2013/11/26版データとして処理します");
            return VERKEY_20131126;
        } else if ( db.length() == DBSIZE_20151216 ||
                ver.equals(Integer.toString(VERKEY_20151216))) {
            System.err.println("2015/12/16版データとして処理します");
            return VERKEY_20151216;
        } else {
            // Reached only when neither the size nor the argument matched any key.
            if (!ver.isEmpty())
                throw new Exception("指定できるのは " + VERKEY_20100217 + ", " + VERKEY_20100831 + ", " + VERKEY_20131126 + ", " + VERKEY_20151216 + "だけです");
            System.err.println("未知のファイルサイズです。");
            System.err.println("http://sourceforge.jp/forum/forum.php?forum_id=28849 までご連絡ください。");
            System.err.println("2015/12/16版として処理します。");
            return VERKEY_20151216;
        }
    }
    /**
     * String.replace is literal and replaces every occurrence; pairs run in array order, so each
     * pair sees the result of the earlier ones.
     */
    private String fixItem(final String item, final String[][] replaces) {
        String s = item;
        for (int i = 0; i < replaces.length; i++) {
            s = s.replace(replaces[i][0], replaces[i][1]);
        }
        return s;
    }
    /**
     * Version tables are cumulative: a newer key applies every older table first, in order. The
     * oldest key matches no case and gets only REPLACES_COMMON.
     */
    private String fixItem(final String item) {
        // 2013/11/26版では，改行を含む場合があるため除去
        String s = item;
        if (version >= VERKEY_20131126) {
            // Removes each run of CR/LF plus the indentation after it, joining the lines with
            // nothing between, so "<td>\n    foo" becomes "<td>foo".
            s = item.replaceAll("[\r\n]+[ \t]*", "");
        }
        // For the older versions this is the step that still turns line feeds into spaces.
        s = fixItem(s, REPLACES_COMMON);
        switch (version) {
        case VERKEY_20100831:
            s = fixItem(s, REPLACES_20100831);
            break;
        case VERKEY_20131126:
            s = fixItem(s, REPLACES_20100831);
            s = fixItem(s, REPLACES_20131126);
            break;
        case VERKEY_20151216:
            s = fixItem(s, REPLACES_20100831);
            s = fixItem(s, REPLACES_20131126);
            s = fixItem(s, REPLACES_20151216);
            break;
        }
        return s;
    }
    /**
     * Filled two strings at a time (headword, body); loadItems relies on that pairing for its
     * separators and its count of size()/2.
     */
    private final LinkedList<String> invalidItems = new LinkedList<String>();
    /**
     * Captures the id passed to showCTable in the header's button; the lazy group stops at the
     * first closing quote.
     */
    private static final String CONJU_HEADER_REGEXP = "id='conjuBtn' value='活用表' onClick=\"showCTable\\('(.+?)'\\)\"";
    /**
     * Wraps the headword and body in a minimal XML document and runs the stylesheet over it to
     * test well-formedness. On success the body is returned unchanged; any exception records the
     * pair and replaces the body with a placeholder row.
     */
    private String checkItem(final String dt, final String dd) {
        final String txt = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
            "<html><body><dt>" + dt + "</dt><dd>" + dd + "</dd></body></html>";
        try {
            // Encoded as UTF-8 to agree with the encoding in the prolog above.
            final StreamSource in = new StreamSource(new ByteArrayInputStream(txt.getBytes("UTF-8")));
            transformer.transform(in, nullOut);
        } catch ( Exception e ) {
            System.err.println("WARN: invalid item text found at \"" + dt + "\"");
            invalidItems.add(dt);
            invalidItems.add(dd);
            return "<tr><td>*** invalid item text ***</td></tr>";
        }
        return dd;
    }
    private static final Pattern CONJU_HEADER = Pattern.compile(CONJU_HEADER_REGEXP);
    /**
     * Holds converted headword keys whose conjugation id was unusable; printed at the end of
     * loadItems.
     */
    private final LinkedList<String> invConj = new LinkedList<String>();
    /**
     * Returns a conju element when the header's button id is one capital letter plus digits, e.g.
     * 'P5039' gives <conju>P5039</conju>. Any other id records the headword and yields an empty
     * string, as does a header with no button.
     */
    private String conjuRef(final String dt, final String header) {
        final Matcher m = CONJU_HEADER.matcher(header);
        if (m.find()) {
            final String id = m.group(1);
            if (id.matches("[A-Z][0-9]+")) {
                return "<conju>" + id + "</conju>";
            } else {
                // Strips tags, then drops everything from the first comma: "pouvoir<sup>1</sup>"
                // gives "pouvoir1", "grattouiller, gratouiller" gives "grattouiller".
                String key = dt.replaceAll("<.+?>", "").replaceAll(",.*$", "");
                key = UTF8toSJIS.convert(key);
                invConj.add(key);
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Takes the headword as the text before the first "</span>", or before the second when the
     * text opens with a nested span, e.g. "Mars</span><span ...>" gives "Mars". When no later
     * closing tag exists it logs and returns "###"; a closing tag at index 0 also counts as not
     * found, since the test below is i > 0.
     */
    private String getHead(final String itemData) {
        final String SPAN_END = "</span>";
        int i;
        if (itemData.startsWith("<span ")) {
            // If no "</span>" exists, indexOf gives -1 and i becomes 6, so the search below also
            // fails and the "###" path is taken.
            i = itemData.indexOf(SPAN_END) + SPAN_END.length();
        } else {
            i = 0;
        }
        i = itemData.indexOf(SPAN_END, i);
        if ( i > 0 ) {
            return itemData.substring(0, i).trim();
        }
        System.err.println("ERROR: cannot find head: " + itemData);
        return "###";
    }
    
    // 重複見出し用
    private static final String MIDASI_REGEXP =
        "<td class='midasi' name='top'><span class='mid' id='[0-9]+'>(.+)</span>";
    /**
     * The greedy group captures up to the last "</span>" in the header after the mid span's
     * opening tag.
     */
    private static final Pattern MIDASI = Pattern.compile(MIDASI_REGEXP);    
    /**
     * When the header's headword lists several spellings separated by commas, emits one key
     * element per spelling, e.g. "grattouiller, gratouiller" gives two; a single spelling or no
     * match gives "".
     */
    private String auxMidasi(final String header) {
        final Matcher m = MIDASI.matcher(header);
        if ( m.find() ) {
            final String[] midasi = m.group(1).split(", *");
            if ( midasi.length > 1 ) { // 補助見出しあり
                final StringBuffer sb = new StringBuffer();
                for (int i = 0 ; i < midasi.length; i++) {
                    sb.append("<key type=\"表記\">");
                    sb.append(midasi[i]);
                    sb.append("</key>");
                }
                return sb.toString();
            }
        }
        return "";
    }

    /**
     * Indexed directly by the rank parsed from ITEM, so the rank must lie in 0–20; the static
     * block sets wrappers only for ranks 0, 10, 11, 12, 13 and 20, with rank 13 printing the
     * headword bare.
     */
    private static final String[][] RANK_FIX = new String[21][2];
    /**
     * Rows at or above this id are read first and printed only as insertions after their mapped
     * predecessor.
     */
    private static final String SQL_PRE_20131126 = "select id,header,html from items where id>=39449;";
    /**
     * The remaining rows are streamed in id order by loadItems.
     */
    private static final String SQL_ALL_20131126 = "select id,header,html from items where id<39449;";
    private static final String SQL_ALL = "select id,header,html from items;";

    static {
        RANK_FIX[20][0] = "<b>*** ";    RANK_FIX[20][1] = "</b>";
        RANK_FIX[10][0] = "<b>** ";     RANK_FIX[10][1] = "</b>";
        RANK_FIX[11][0] = "<b>* ";      RANK_FIX[11][1] = "</b>";
        RANK_FIX[12][0] = "<b>";        RANK_FIX[12][1] = "</b>";
        RANK_FIX[0][0] = "<b>";         RANK_FIX[0][1] = "</b>";
        RANK_FIX[13][0] = "";           RANK_FIX[13][1] = "";
    }
    /**
     * Snapshot of one row, kept in preItemMap until output splices it in.
     */
    private static class Item {
        final String id;
        final String header;
        final String html;
        Item(final ResultSet rs) throws SQLException {
            id = rs.getString("id");
            header = rs.getString("header");
            html = rs.getString("html");
        }
    }
    /**
     * Keyed by the headword taken after fixItem, so a later row with the same headword replaces an
     * earlier one.
     */
    private final HashMap<String, Item> preItemMap = new HashMap<String, Item>();
    /**
     * Maps the headword of an entry to the headword of a preloaded entry printed right after it;
     * keys and values must equal the extracted headwords exactly, markup such as <i> included.
     */
    private static final HashMap<String, String> insertMap20131126 = new HashMap<String, String>();
    static {
        // 20131126版で追加されたもの
        insertMap20131126.put("all\u00f4, allo", "allo-");
        insertMap20131126.put("bidet", "bidimensionnel, <i>le</i>");
        insertMap20131126.put("clenche", "Cléopâtre");
        insertMap20131126.put("compl\u00e9ti<i>f</i>, <i>ve</i>", "compl\u00e9tude");
        insertMap20131126.put("dimension", "dimensionnel, <i>le</i>");
        insertMap20131126.put("grattoui", "grattouiller, gratouiller");
        insertMap20131126.put("linguette", "lingu(i)-");
        insertMap20131126.put("mars", "Mars");
        insertMap20131126.put("mignon, <i>ne</i>", "mignonnet, te");
        insertMap20131126.put("non-combattant, <i>e</i>", "non-comptable");
        insertMap20131126.put("salari\u00e9, <i>e</i>", "salarier");
        insertMap20131126.put("s\u00e8vres", "sex-");
        insertMap20131126.put("tapement", "tapenade");
        insertMap20131126.put("t\u00e9ter", "t\u00eati\u00e8re");
    }
    /**
     * Must run before the main query, since output looks entries up in preItemMap; rows whose
     * repaired html does not match ITEM are skipped.
     */
    private void preload20131126(final Connection conn) throws Exception {
        final Statement stat = conn.createStatement();
        final ResultSet rs = stat.executeQuery(SQL_PRE_20131126);
        while (rs.next()) {
            final Item item = new Item(rs);
            final String dd = fixItem(item.html);
            final Matcher m = ITEM.matcher(dd);
            if ( m.find() ) {
                final String dt = getHead(m.group(2));
                preItemMap.put(dt, item);
                if (DEBUG) System.err.println(dt);
            }
        }
        rs.close();
        System.err.println("preload " + preItemMap.size() + " items");
    }
    /**
     * Prints one entry and, for the two newest versions, any preloaded entry mapped to follow it.
     */
    private void output(final String id, final String header, String item) {
        String dd, t;
        int rank;
        int idx;
        Matcher m;
        final String header2 = fixItem(header, REPLACES_HEADER);
        dd = item = fixItem(item);
        m = ITEM.matcher(item);
        if ( m.find() ) {
            // The rank is the first group of ITEM and indexes RANK_FIX directly.
            rank = Integer.parseInt(m.group(1));
            final String dt = getHead(m.group(2));
            dd = checkItem(dt, dd);
            dd = pdfRef.makeRef(dt, dd);
            // Blanks the first occurrence of the headword span's text in the body, since the
            // headword is printed in dt: with dt "Mars", "...>Mars</span>" becomes "...></span>".
            // Later occurrences stay.
            t = ">" + dt + "</span>";
            idx = dd.indexOf(t);
            if (idx >= 0) {
                dd = dd.substring(0, idx) + "></span>" +
                        dd.substring(idx + t.length());
            }
            System.out.print("<dt id=\"");
            System.out.print(id);
            System.out.print("\">");
            System.out.print(RANK_FIX[rank][0]);
            System.out.print(dt);
            System.out.print(RANK_FIX[rank][1]);
            System.out.print("</dt>");
            // Alternate spellings come from the repaired header, not the body.
            System.out.print(auxMidasi(header2));
            System.out.print("<dd>");
            System.out.print(conjuRef(dt, header2));
            System.out.print(dd);
            System.out.println("</dd>");
            if (version >= VERKEY_20131126) {
                final String insDt = insertMap20131126.get(dt);
                if (insDt != null) {
                    final Item insItem = preItemMap.get(insDt);
                    if (insItem != null) {
                        // The inserted entry takes this same path, so it can trigger a further
                        // insertion in turn; it prints its own id.
                        output(insItem.id, insItem.header, insItem.html);
                        if (DEBUG) {
                            System.err.println();
                            System.err.println("insert [" + insDt + "] after [" + dt + "]");
                        }
                    } else {
                        System.err.println("cannot find preload item: " + insDt);
                    }
                }
            }
        } else {
            // Rows that do not match ITEM are reported and left out of the output.
            System.err.println("ERROR: unexpected item");
            System.err.println(item);
        }
    }
    /**
     * Opens the database with the SQLite JDBC driver, preloads held-back rows when the version
     * needs it, streams the rest through output inside one html/body wrapper, then reports
     * collected problems.
     */
    public void loadItems(String dbName) throws Exception {
        Class.forName("org.sqlite.JDBC");
        final Connection conn =
            DriverManager.getConnection("jdbc:sqlite:" + dbName);
        String sql;
        if (version >= VERKEY_20131126) {
            preload20131126(conn);
            sql = SQL_ALL_20131126;
        } else {
            sql = SQL_ALL;
        }
        if (version >= VERKEY_20151216) {
            // Added before any output so the splice check in output finds it for the newest
            // version.
            insertMap20131126.put("griller<sup>1</sup>", "griller<sup>2</sup>");
        }
        final Statement stat = conn.createStatement();
        final ResultSet rs = stat.executeQuery(sql);
        System.out.println("<html><body>");
        String id;
        String item;
        String header;
        int nEntry = 0;
        while (rs.next()) {
            id = rs.getString("id");
            item = rs.getString("html");
            header = rs.getString("header");
            output(id, header, item);
            // Prints one dot per 1000 rows of the main query; inserted entries are not counted.
            if (++nEntry%1000 == 0) {
                System.err.print(".");
            }
        }
        System.out.println("</body></html>");
        rs.close();
        conn.close();
        System.err.println();
        System.err.println("done. " + nEntry + " entries");
        if (!invConj.isEmpty()) {
            System.err.print("WARN: invalid conju id :");
            for (String dt : invConj) {
                System.err.print(" " + dt);
            }
            System.err.println();
        }
        if (!invalidItems.isEmpty()) {
            // Each headword/body pair is preceded by a line of '=': three failures give six
            // strings, three separators and a count of 3.
            final PrintWriter w = new PrintWriter(new File("erritems.txt"), "UTF-8");
            int i = 0;
            for (String t : invalidItems) {
                if (i++ % 2 == 0) {
                    w.println("===========================");
                }
                w.println(t);
            }
            w.flush();
            w.close();
            System.err.println("WARN: " + (invalidItems.size() / 2) + " invalid entries found. See erritems.txt");
        }
    }
    /**
     * Group 1 is the rank digits; group 2 runs greedily to the last "</td></tr>"; either quote
     * style is accepted around attribute values.
     */
    private static final String ITEM_REGEXP =
        "<tr><td><span class=[\"']mid[\"'] rank=[\"']([0-9]+)[\"']>(.*)</td></tr>";
    private static final Pattern ITEM = Pattern.compile(ITEM_REGEXP);
    /**
     * Exits with status 1 before any processing when the path is not a regular file or has zero
     * length.
     */
    static void checkDBFile(final String dbName) {
        final File f = new File(dbName);
        if (!f.isFile()) {
            System.err.println("**************************");
            System.err.println("ERROR: cannot find " + dbName);
            System.err.println("**************************");
            System.exit(1);
        }
        if (f.length() == 0) {
            System.err.println("**************************");
            System.err.println("ERROR: invalid " + dbName + ", size=0");
            System.err.println("**************************");
            System.exit(1);
        }
    }
    /**
     * First argument is the database path (default petit.sql); the optional second is a version
     * key, read by the constructor through args.
     */
    public static void main(String args[]) {
        final String dbName = args.length == 0 ? "petit.sql" : args[0];
        checkDBFile(dbName);
        try {
            // Called before the constructor and loadItems print anything.
            ZephyrUtil.setUTF8Ouput();
            final MakeBodyHtml app = new MakeBodyHtml(args);
            app.loadItems(dbName);
        } catch ( Exception e ) {
            // Failures after the file check are printed, and the exit status tells that it failed.
            e.printStackTrace();
            System.exit(1);
        }
    }
}
