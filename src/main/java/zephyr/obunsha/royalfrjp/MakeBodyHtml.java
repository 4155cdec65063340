/*
 * Converts a directory tree of dictionary item pages in HTML into one XML document written to
 * standard output. The constructor loads an XSL stylesheet, used only to test each item, and a PDF
 * index. loadItemPages(path) writes the XML prolog, reads the files of one letter directory or of
 * each directory a to z, and closes the root. Each file's body goes through fixItem, fixSpecial,
 * fixHatuon, fixGaiji, appendMidasi and pdfRef.makeRef, in that order. The counter nLoaded and the
 * list invalidItems are shared across all files, and the rejected items are written to
 * erritems.txt at the end.
 */
package zephyr.obunsha.royalfrjp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import zephyr.util.ZephyrUtil;

/**
 * This is a class to generate one XML document of item bodies from the Royal French Japanese
 * item page HTML files, written to standard output.
 * </p>
 * Called with an argument: ${SOMEPATH}/royal/contents/fr/itempages to process all directories a to z,
 * or ${SOMEPATH}/royal/contents/fr/itempages/x (x=a, b, c, ...) to process one directory.
 */
public class MakeBodyHtml
{
  /** validator & transformer. */
  private static final TransformerFactory tFactory = TransformerFactory.newInstance();

  /** Transformer for validation. */
  private final Transformer transformer;
  /** null output for transformer. */
  private final StreamResult nullOut;

  /** class to find and make cross references to PDF. */
  private final RoyalPDFRef pdfRef;

  /** Constructor loads the validating stylesheet and the PDF index. */
  public MakeBodyHtml() throws Exception
  {
    // The stylesheet path is relative to the working directory; the transformer is used only by
    // checkItem, and its output is never read.
    transformer = tFactory.newTransformer(new StreamSource("items2html.xsl"));
    // The sink for checkItem's transform output; the 1 MB value is only the starting capacity of
    // the buffer.
    nullOut = new StreamResult(new ByteArrayOutputStream(1024 * 1024));
    // The index is read once here from a path relative to the working directory, before any
    // makeRef call in loadOneItemPage.
    pdfRef = new RoyalPDFRef();
    pdfRef.init(new File("pdfindex.txt"));
  }

  /** change some invalid HTMLs to valid HTMLs. */
  private String fixItem(String item)
  {
    // Each row is a literal {from, to} pair. The anchor rows move a stray closing "</a>" so that
    // the anchor encloses the arrow span and the tags nest properly for the XML parser.
    String[][] replaces = {
        {"<hr>", "<hr/>",},
        {
            "<a name=\"info1\">&nbsp;</a><span id=\"arrow_info1\" class=\"arrow\"  onClick=\"Display_block('info1')\">\u25bc</span></a>",
            "<a name=\"info1\">&nbsp;<span id=\"arrow_info1\" class=\"arrow\"  onClick=\"Display_block('info1')\">\u25bc</span></a>", },
        {
            "<a name=\"yougo1\">&nbsp;</a><span id=\"arrow_yougo1\" class=\"arrow\"  onClick=\"Display_block('yougo1')\">\u25bc</span></a>",
            "<a name=\"yougo1\">&nbsp;<span id=\"arrow_yougo1\" class=\"arrow\"  onClick=\"Display_block('yougo1')\">\u25bc</span></a>", },
        {
            "<a name=\"inyou1\">&nbsp;</a><span id=\"arrow_inyou1\" class=\"arrow\"  onClick=\"Display_block('inyou1')\">\u25bc</span></a>",
            "<a name=\"inyou1\">&nbsp;<span id=\"arrow_inyou1\" class=\"arrow\"  onClick=\"Display_block('inyou1')\">\u25bc</span></a>", },
        {"<span class=\"gogen\">(<\u30ae\u30ea\u30b7\u30a2\u306e\u5730\u65b9Attique)</span>",
            "<span class=\"gogen\">(\uff1c\u30ae\u30ea\u30b7\u30a2\u306e\u5730\u65b9Attique)</span>", },
        {"\uff1ca name=\"yourei_1\">", "<a name=\"yourei_1\">",},
        {
            "<a name=\"kanren1\">&nbsp;</a><span id=\"arrow_kanren1\" class=\"arrow\"  onClick=\"Display_block('kanren1')\">\u25bc</span></a>",
            "<a name=\"kanren1\">&nbsp;<span id=\"arrow_kanren1\" class=\"arrow\"  onClick=\"Display_block('kanren1')\">\u25bc</span></a>", },
        {"<span class=\"gogen\">(<it.)</span>", "<span class=\"gogen\">(\uff1cit.)</span>",},
        {"<span class=\"gogen\">(<angl.)</span>", "<span class=\"gogen\">(\uff1cangl.)</span>",},
        {"<span class=\"gogen\">(<\u6570\u5b66\u8005Hermite)</span>",
            "<span class=\"gogen\">(\uff1c\u6570\u5b66\u8005Hermite)</span>",},
        {
            "<span class=\"gogen\">(<\u30a4\u30bf\u30ea\u30a2\u5317\u90e8\u306e\u5ddeLombardie)</span>",
            "<span class=\"gogen\">(\uff1c\u30a4\u30bf\u30ea\u30a2\u5317\u90e8\u306e\u5ddeLombardie)</span>",},
        {"\uff1cspan ", "<span ",},
        {"\uff3b\u4f8b\uff1ah&eacute;mo\uff1ci>rragie</i>\u300c\u51fa\u8840\u300d\uff3d</span>",
            "\uff3b\u4f8b\uff1ah&eacute;mo<i>rragie</i>\u300c\u51fa\u8840\u300d\uff3d</span>",},
        {"<span class=\"gogen\">(<gr.)</span>", "<span class=\"gogen\">(gr.)</span>",},
        {"<tr id=\"sub_kanren1\" class=\"block\"><span class=\"tyuki\">(<span class=\"aster\"><td><table>＊</span>",
            "<tr id=\"sub_kanren1\" class=\"block\"><td><table><span class=\"tyuki\">(<span class=\"aster\">＊</span>",},
        {"<span class=\"gogen\">(<タイ王国の旧称Siam)</span>",
            "<span class=\"gogen\">(\uff1cタイ王国の旧称Siam)</span>",},
    };

    // String.replace is literal, not a regex, and replaces every occurrence; rows are applied top
    // to bottom, so a later row sees the output of earlier ones.
    for (int i = 0; i < replaces.length; i++)
    {
      item = item.replace(replaces[i][0], replaces[i][1]);
    }
    // Turns an unclosed input tag into an empty element, e.g. `<input type="button">` becomes
    // `<input type="button"/>`. A tag that already has "/" anywhere inside it does not match and
    // is left as it is.
    String[][] replaceRegexp = {{"(<input[^/<>]+?)>", "$1/>"},};
    for (int i = 0; i < replaceRegexp.length; i++)
    {
      item = item.replaceAll(replaceRegexp[i][0], replaceRegexp[i][1]);
    }
    return item;
  }

  /** a-00864.htm. */
  private static final String[][] REP_A_00864 = {
      {"<span class=\"setumei\">\uff3b\u5927\u7d71\u9818\u304c\u4e3b\u5bb0\u3057\u5927\u81e3\u306e\u307f\u3067\u69cb\u6210\uff3d</td>",
          "<span class=\"setumei\">\uff3b\u5927\u7d71\u9818\u304c\u4e3b\u5bb0\u3057\u5927\u81e3\u306e\u307f\u3067\u69cb\u6210\uff3d</span></td>",},
      {"<span class=\"setumei\">\uff3b\u9996\u76f8\u304c\u4e3b\u5bb0\u3057\u526f\u5927\u81e3\u3092\u542b\u3080\u95a3\u50da\u69cb\u6210\u54e1\u5168\u54e1\u3067\u69cb\u6210\uff3d</td>",
          "<span class=\"setumei\">\uff3b\u9996\u76f8\u304c\u4e3b\u5bb0\u3057\u526f\u5927\u81e3\u3092\u542b\u3080\u95a3\u50da\u69cb\u6210\u54e1\u5168\u54e1\u3067\u69cb\u6210\uff3d</span></td>",},
      {"<span class=\"setumei\">\uff3b\u5927\u7d71\u9818\u307e\u305f\u306f\u9996\u76f8\u304c\u4e3b\u5bb0\u3057\u95a2\u4fc2\u3059\u308b\u5927\u81e3\u53ca\u3073\u526f\u5927\u81e3\u3067\u69cb\u6210\uff3d</td>",
          "<span class=\"setumei\">\uff3b\u5927\u7d71\u9818\u307e\u305f\u306f\u9996\u76f8\u304c\u4e3b\u5bb0\u3057\u95a2\u4fc2\u3059\u308b\u5927\u81e3\u53ca\u3073\u526f\u5927\u81e3\u3067\u69cb\u6210\uff3d</span></td>",},
      {
          "<span class=\"sansyo2\">\u21d2<span class=\"jump\" onClick=\"jump('R-01556','006')\">r&eacute;gion info </span></td>",
          "<span class=\"sansyo2\">\u21d2<span class=\"jump\" onClick=\"jump('R-01556','006')\">r&eacute;gion info </span></span></td>",},
      {
          "<span class=\"sansyo2\">\u21d2<span class=\"jump\" onClick=\"jump('D-01819','005')\">d&eacute;partement info </span></td>",
          "<span class=\"sansyo2\">\u21d2<span class=\"jump\" onClick=\"jump('D-01819','005')\">d&eacute;partement info </span></span></td>",},
      {
          "<span class=\"sansyo2\">\u21d2<span class=\"jump\" onClick=\"jump('N-01169','')\">Nouvelle-Cal&eacute;donie </span></td>",
          "<span class=\"sansyo2\">\u21d2<span class=\"jump\" onClick=\"jump('N-01169','')\">Nouvelle-Cal&eacute;donie </span></span></td>",},};

  /** c-01815.htm. */
  private static final String[][] REP_C_01815 = {
      {"<span class=\"setumei\">\uff3b\u30a2\u30d5\u30ea\u30ab\u4e2d\u592e\u90e8\u306e\u56fd\uff3d</span></span></td></tr>",
          "<span class=\"setumei\">\uff3b\u30a2\u30d5\u30ea\u30ab\u4e2d\u592e\u90e8\u306e\u56fd\uff3d</span></td></tr>",},};

  /** d-01318.htm. */
  private static final String[][] REP_D_01318 = {
      {"</span></td></tr></td></tr><tr id=\"sub_yourei_4\" class=\"block\">",
          "</span></td></tr><tr id=\"sub_yourei_4\" class=\"block\">",},};

  /** d-04007.htm. */
  private static final String[][] REP_D_04007 = {
      {"<sup>1<sup>", "<sup>1</sup>",},};

  /** h-01065.htm */
  private static final String[][] REP_H_01065 = {
      {"</span><tr><td><span class=\"branch3\">",
          "</span></td></tr><tr><td><span class=\"branch3\">",},

  };
  /** h-01619.htm */
  private static final String[][] REP_H_01619 = {
      {
          "<!--<input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"/>--/>",
          "<!-- <input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"> -->",},
      {
          "<!--<input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"/>-->",
          "<!-- <input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"> -->",},
      {"<!--<input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\">--/>",
          "<!-- <input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"> -->",},
      {
          "<!--<input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\">-->",
          "<!-- <input type=\"button\" value=\"活用表\"  onClick=\"openVerbTable('H3836')\"> -->",},
  };

  /** map with HTML file adjusters. */
  private static final HashMap<String, String[][]> FIX_MAP = new HashMap<>();

  /**
   * Keys must be lower case because fixSpecial lowercases the file name before the lookup. The
   * keys are matched after fixItem has run, which is why REP_H_01619 lists input tags already
   * ending in "/>".
   */
  static
  {
    FIX_MAP.put("a-00864.htm", REP_A_00864);
    FIX_MAP.put("c-01815.htm", REP_C_01815);
    FIX_MAP.put("d-01318.htm", REP_D_01318);
    FIX_MAP.put("d-04007.htm", REP_D_04007);
    FIX_MAP.put("h-01065.htm", REP_H_01065);
    FIX_MAP.put("h-01619.htm", REP_H_01619);
  }

  /**
   * correct some strange HTMLs.
   * @param file HTML file, its name is looked up in lower case
   */
  private String fixSpecial(File file, String item)
  {
    // Lowercasing lets "A-00864.htm" find the same entry as "a-00864.htm".
    String filename = file.getName().toLowerCase();
    String[][] replaces = FIX_MAP.get(filename);
    // Files with no entry are returned unchanged.
    if (replaces == null)
    {
      return item;
    }
    for (int i = 0; i < replaces.length; i++)
    {
      item = item.replace(replaces[i][0], replaces[i][1]);
    }
    return item;
  }

  /** hatsuon pronounciation map. */
  private static final HashMap<Character, String> hatuonMap = new HashMap<>();

  /**
   * Maps single ASCII characters used in pronunciation text to Unicode strings; some values are
   * two characters long. fixHatuonChars checks this map before any other rule, so the digits and
   * the upper-case 'M' and 'G' are translated rather than rejected.
   */
  static
  {
    hatuonMap.put('+', "\u0251");
    hatuonMap.put('#', "\u025b");
    hatuonMap.put('%', "\u0153");
    hatuonMap.put('?', "\u0278");
    hatuonMap.put('$', "\u0254");
    hatuonMap.put('\'', "\u0259");
    hatuonMap.put('M', "\u0272");
    hatuonMap.put('G', "\u025b\u0300");
    hatuonMap.put('_', "\u0265");
    hatuonMap.put('0', "\u0292");
    hatuonMap.put('1', "a\u0303");
    hatuonMap.put('2', "\u0251\u0303");
    hatuonMap.put('3', "\u025b\u0303");
    hatuonMap.put('4', "\u0254\u0303");
    hatuonMap.put('5', "\u0153\u0303");
    hatuonMap.put('6', "\u0283");
    hatuonMap.put('7', "\u014b");
    hatuonMap.put('8', "\u03b8");
    hatuonMap.put('9', "\u00f0");
  }

  /**
   * correct one hatsuon (pronounciation) string.
   */
  private String fixHatuonChars(String hatuon)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < hatuon.length(); i++)
    {
      char c = hatuon.charAt(i);
      // A mapped character never reaches the other cases below.
      String phon = hatuonMap.get(c);
      if (phon != null)
      {
        sb.append(phon);
        continue;
      }
      // Lower-case ASCII letters are copied unchanged; upper-case letters other than 'M' and 'G'
      // fall through to the default case and stop the program.
      if ('a' <= c && c <= 'z')
      {
        sb.append(c);
      }
      else if (c == '<')
      {
        // A tag is copied verbatim from '<' to its '>'. If the character two after that '>' is
        // '<', copying extends to the next '>', so one wrapped character stays whole: in
        // "<i>x</i>" the first '>' is at 2, index 4 is '<', end becomes 7, and all of "<i>x</i>"
        // is copied untranslated.
        int end = hatuon.indexOf('>', i);
        // When no '>' follows, a warning is printed and the '<' itself is dropped; processing
        // continues with the next character.
        if (end > 0)
        {
          if (end + 2 < hatuon.length() && hatuon.charAt(end + 2) == '<')
          {
            end = hatuon.indexOf('>', end + 2);
          }
          sb.append(hatuon.substring(i, end + 1));
          // Setting i to the '>' makes the loop's i++ resume just after the copied tag.
          i = end;
        }
        else
        {
          System.err.println("invalid hatuon: " + hatuon);
        }
      }
      else
        switch (c)
        {
          // These punctuation characters pass through unchanged.
          case ' ':
          case '(':
          case ')':
          case ',':
          case '-':
          case '.':
          case '/':
          case ';':
          case '~':
            sb.append(c);
            break;
          // Any other character ends the whole JVM with status 1, leaving standard output holding
          // only part of the document.
          default:
            System.err.println("unknown " + c + " in " + hatuon);
            System.exit(1);
        }
    }
    return sb.toString();
  }

  /** string to start hatuon. */
  private static final String HATUON_START = "<span class=\"hatuon\">";
  /** string to start span. */
  private static final String SPAN_START = "<span ";
  /** string to end span. */
  private static final String SPAN_END = "</span>";
  /** string to end hatuon. */
  private static final String HATUON_END = "</span>";
  /** string to inline phonetic symbols. */
  private static final String PHONETIC_START = "<span class=\"phonetic_inLine\">";
  /** string to end inline phonetic symbols. */
  private static final String PHONETIC_END = "</span>";

  /**
   * find index of start and end points of first pronounciation string pointed by i or after.
   * @param item input HTML in an item
   * @param i substring offset from where to find
   * @return null if not found else int[2]{startPoss, endPoss};
   */
  private int[] findHatuon(String item, int i)
  {
    // Both span kinds are searched from the same offset so that their positions can be compared.
    int idx = item.indexOf(HATUON_START, i);
    int idxPhonetic = item.indexOf(PHONETIC_START, i);
    // The span that starts first is taken, so an inline phonetic span before a hatuon span is
    // converted too.
    if (idx >= 0 && (idxPhonetic < 0 || idx < idxPhonetic))
    {
      // The returned range starts after the opening tag, so the tag itself is never passed to
      // fixHatuonChars.
      idx += HATUON_START.length();
      int idx2 = item.indexOf(HATUON_END, idx);
      // Handles one nested span. In `<span class="hatuon">ab<span class="x">c</span>d</span>` the
      // first "</span>" closes the inner span, so the range is extended to the following "</span>"
      // and covers `ab<span class="x">c</span>d`; fixHatuonChars then copies the inner tags
      // through its '<' rule.
      int idx3 = item.indexOf(SPAN_START, idx);
      if (idx3 > 0 && idx3 < idx2)
      {
        idx3 = item.indexOf(SPAN_END, idx3);
        idx2 = item.indexOf(HATUON_END, idx3 + SPAN_END.length());
      }
      return new int[] {idx, idx2,};
    }
    idx = idxPhonetic;
    if (idx >= 0)
    {
      // Inline phonetic spans end at their first "</span>"; nesting is not handled for them.
      idx += PHONETIC_START.length();
      int idx2 = item.indexOf(PHONETIC_END, idx);
      return new int[] {idx, idx2,};
    }
    // Null when neither span kind occurs at or after i.
    return null;
  }

  /** replace invalid hatuon chars with valid unicode. */
  private String fixHatuon(String item)
  {
    // Text outside the ranges is copied as it is, and each range is replaced by its translated
    // form.
    StringBuffer sb = new StringBuffer();
    int idx = 0;
    while (idx < item.length())
    {
      int[] idxes = findHatuon(item, idx);
      if (idxes == null)
      {
        // Once no further span is found, the remaining text is appended and the loop ends.
        sb.append(item.substring(idx));
        break;
      }
      String hatuon = item.substring(idxes[0], idxes[1]);
      sb.append(item.substring(idx, idxes[0]));
      sb.append(fixHatuonChars(hatuon));
      // Resuming at the range end means the closing tag is copied as ordinary text in the next
      // round.
      idx = idxes[1];
    }
    return sb.toString();
  }

  /** hash map of gaiji to unicode. */
  private static final HashMap<Character, String> gaijiMap = new HashMap<>();

  /** show gaijiMap. */
  static void showGaiji()
  {
    // The TreeSet removes duplicate values and sorts them, so each distinct replacement is printed
    // once, followed by the hex code of each of its chars.
    TreeSet<String> set = new TreeSet<String>(gaijiMap.values());
    for (String s : set)
    {
      System.err.print(String.format("%s\t0x", s));
      for (int i = 0; i < s.length(); i++)
      {
        System.err.print(String.format("%04X ", (int)s.charAt(i)));
      }
      System.err.println();
    }
  }

  /**
   * Keys are the characters found inside gaiji spans. fixGaiji emits a one-char value as a <gaiji>
   * element holding its hex code, and inserts a longer value, including the HTML fragments, into
   * the output as it is.
   */
  static
  {
    gaijiMap.put('\u4e9c', "\u6798");
    gaijiMap.put('\u5516', "\u75ca");
    gaijiMap.put('\u3061', "\u05d0");
    gaijiMap.put('\u978d', "\u84b4");
    gaijiMap.put('\u9022', "\u7aa9");
    gaijiMap.put('\u63e1', "\u9eac");
    gaijiMap.put('\u5a03', "\u70bb");
    gaijiMap.put('\u963f', "\u57f5");
    gaijiMap.put('\u54c0', "\u7664");
    gaijiMap.put('\u611b', "\u579c");
    gaijiMap.put('\u674f', "\u7146");
    gaijiMap.put('\u6328', "\u8484");
    gaijiMap.put('\u59f6', "\u766d");
    gaijiMap.put('\u8475', "\u7350");
    gaijiMap.put('\u831c', "\u6410");
    gaijiMap.put('\u7a50', "\u9ab6");
    gaijiMap.put('\u60aa', "\u79b1");
    gaijiMap.put('\u3053', "\u00a9");
    gaijiMap.put('\u6e25', "\u76b6");
    gaijiMap.put('\u65ed', "\u7c0e");
    gaijiMap.put('\u306f', "<sup>1</sup>/<sub>2</sub>");
    gaijiMap.put('\u4ee5', "\u9127");
    gaijiMap.put('\u8466', "\u685b");
    gaijiMap.put('\u82a6', "\u9846");
    gaijiMap.put('\u9bf5', "\u8e70");
    gaijiMap.put('\u65a1', "\u9c5d");
    gaijiMap.put('\u6271', "(\u91d1+\u901a)");
    gaijiMap.put('\u6893', "\u7cdd");
    gaijiMap.put('\u5b9b', "\u9b10");
    gaijiMap.put('\u59d0', "\u6677");
    gaijiMap.put('\u867b', "\u55c9");
    gaijiMap.put('\u98f4', "\u6a45");
    gaijiMap.put('\u7d62', "\u9a38");
    gaijiMap.put('\u5727', "\u9f95");
    gaijiMap.put('\u306e', "<sup>1</sup>/<sub>3</sub>");
    gaijiMap.put('\u7dbe', "\u6963");
    gaijiMap.put('\u9b8e', "\u598d");
    gaijiMap.put('\u3042', "\u261e");
    gaijiMap.put('\u6216', "\u762d");
    gaijiMap.put('\u4f0a', "\u9239");
    gaijiMap.put('\u7c9f', "\u8dd7");
    gaijiMap.put('\u6697', "\u58a9");
    gaijiMap.put('\u6848', "\u7646");
    gaijiMap.put('\u5b89', "\u7619");
    gaijiMap.put('\u5eb5', "\u5608");
    gaijiMap.put('\u305b', "\u03b9");
    gaijiMap.put('\u4f4d', "\u82c6");
    gaijiMap.put('\u305d', "\u5350");
    gaijiMap.put('\u95c7', "\u8dd1");
    gaijiMap.put('\u305f', "\u2123");
    gaijiMap.put('\u304f', "\ue200");
    gaijiMap.put('\u304a', "\ue201");
    gaijiMap.put('\u304b', "\ue202");
    gaijiMap.put('\u304d', "\ue203");
    gaijiMap.put('\u88b7', "\ue204");
    gaijiMap.put('\u3044', "\u221a3");
    gaijiMap.put('\u3046', "<sup>3</sup>\u221a9");
    gaijiMap.put('\u3048', "<sup>4</sup>\u221a10");
  }

  /** pattern to find gaiji. */
  private static final Pattern GAIJI =
      Pattern.compile("<span class=\"gaiji\">(.+?)</span>");

  /** replace gaiji chars with unicode HTML string. */
  private String fixGaiji(String item)
  {
    // Builds the result by copying the text between matches and replacing each match.
    StringBuffer sb = new StringBuffer();
    int idx;
    Matcher m = GAIJI.matcher(item);
    idx = 0;
    while (m.find())
    {
      sb.append(item.substring(idx, m.start()));
      String txt = m.group(1);
      // Every char in a span is looked up on its own, so a span holding two chars produces two
      // outputs.
      for (int i = 0; i < txt.length(); i++)
      {
        char c = txt.charAt(i);
        String gaiji = gaijiMap.get(c);
        if (gaiji != null && gaiji.length() > 0)
        {
          if (gaiji.length() == 1)
          {
            // %x gives lower-case hex without padding, e.g. a value char with code 0x5e8 becomes
            // "<gaiji>5e8</gaiji>".
            sb.append(String.format("<gaiji>%x</gaiji>", (int)gaiji.charAt(0)));
          }
          else
          {
            sb.append(gaiji);
          }
        }
        else
        {
          // An unmapped char is reported and kept inside its own gaiji span, so a multi-char span
          // is split into one span per unknown char.
          System.err.println("unknown gaiji: " + c);
          sb.append("<span class=\"gaiji\">");
          sb.append(c);
          sb.append("</span>");
        }
      }
      // The next copy starts after the closing tag of this match.
      idx = m.end();
    }
    // Copies the text after the last match, or the whole item when nothing matched.
    if (idx < item.length())
    {
      sb.append(item.substring(idx));
    }
    return sb.toString();
  }

  /** pattern to find link to conjugation table. */
  private static final Pattern CONJU =
      Pattern.compile("onClick=\"openVerbTable\\('([^']+)'\\)\">");

  /** get Link to conjugation table. */
  private String getConjuId(File file) throws Exception
  {
    // The head page sits beside the item page, e.g. ".../a/a-00001.htm" gives
    // ".../a/a-00001_head.htm".
    String filename = file.getAbsolutePath().replace(".htm", "_head.htm");
    File headFile = new File(filename);
    // Returns "" when no head file exists but null when it exists without a link; appendMidasi
    // adds an empty <conju></conju> for "" and no element at all for null.
    if (!headFile.isFile())
    {
      return "";
    }
    InputStream in = new FileInputStream(headFile);
    // Read with the same Windows-31J encoding as the item pages.
    BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
    String line;
    String id = null;
    while ((line = br.readLine()) != null)
    {
      // Lines are matched one at a time, so only a link on a single line is found, and the first
      // match wins.
      Matcher m = CONJU.matcher(line);
      if (m.find())
      {
        id = m.group(1);
        break;
      }
    }
    br.close();
    in.close();
    return id;
  }

  /** List of invalid items. */
  private final LinkedList<String> invalidItems = new LinkedList<>();

  /** Pattern to find midasi. */
  private static final String MIDASI_REGEXP =
      "<body onLoad=\"init\\('([^']+)'\\)\">.*?<span class=\"midasi\">(.*?)</span>";

  /** Pattern to find midasi. */
  private static final Pattern MIDASI =
      Pattern.compile(MIDASI_REGEXP);

  /** Pattern to find *.htm. */
  private static Pattern HTM = Pattern.compile(".-([0-9]+)\\.htm");

  /**
   * check if item text is valid XML.
   * @param dt String for DT element
   * @param dd String for DD element
   * @return true if the DT and DD text is valid XML string.
   */
  private boolean checkItem(String dt, String dd)
  {
    // Uses the same prolog that outHeader writes, with a royal root around it, so each item is
    // tested alone in the form it takes in the final document.
    String txt =
        "<?xml version=\"1.0\"?><!DOCTYPE Dummy PUBLIC \"Dummy\" \"dtd/Dummy.dtd\" [<!ENTITY % ISOCommon PUBLIC \"-//ISO//ISO Common//EN\" \"dtd/ISOCommon.dtd\" >%ISOCommon;]><royal>"
            + dt + dd + "</royal>";
    try
    {
      StreamSource in = new StreamSource(new ByteArrayInputStream(txt.getBytes("UTF-8")));
      // Any parse or stylesheet error is thrown and caught below as a rejection; a successful
      // result is discarded.
      transformer.transform(in, nullOut);
      return true;
    }
    catch (Exception e)
    {
      System.err.println("WARN: invalid item text found at \"" + dt + "\"");
      // dt and dd are always added together, so even positions hold dt; the report in
      // loadItemPages relies on these pairs.
      invalidItems.add(dt);
      invalidItems.add(dd);
      return false;
    }
  }

  /**
   * append midasi as an element.
   * @param item input HTML in an item
   * @param conjuId id of conjugation table
   * @return input HTML appended item, or empty string if the item is not valid XML
   */
  private String appendMidasi(String item, String conjuId)
  {
    // Group 1 is the id from the body onLoad call and group 2 is the first midasi span's text. For
    // example, `<body onLoad="init('A-00001')">...<span class="midasi">abc</span>` gives `<dt
    // id="A-00001">abc</dt>`.
    Matcher m = MIDASI.matcher(item);
    if (m.find())
    {
      String dt = String.format("<dt id=\"%s\">%s</dt>", m.group(1), m.group(2));
      // dd runs from the body tag to the end, so dt is placed just before the body tag.
      String dd = item.substring(m.start());
      if (conjuId != null)
      {
        dt += "<conju>" + conjuId + "</conju>";
      }
      // An item that fails the check is replaced by an empty string, which loadOneItemPage still
      // prints as a blank line.
      if (checkItem(dt, dd))
      {
        return item.substring(0, m.start()) + dt + dd;
      }
      else
        return "";
    }
    else
      return item;
  }

  /** number of loaded items. */
  private int nLoaded = 0;

  /** Load one item page html[a-z]/*.htm. */
  private void loadOneItemPage(File file) throws Exception
  {
    // Lines before the one starting with "<body " are skipped, and the reading stops after the
    // "</body>" line.
    InputStream in = new FileInputStream(file);
    BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
    String line;
    StringBuffer sb = new StringBuffer();
    while ((line = br.readLine()) != null)
    {
      if (line.startsWith("<body "))
      {
        break;
      }
    }
    sb.append(line);
    while ((line = br.readLine()) != null)
    {
      // Lines are trimmed, blank lines are dropped, and the rest are joined with no separator, so
      // the item becomes one line; the regexes used later, which lack DOTALL, rely on this, and
      // text from adjacent lines ends up directly joined.
      line = line.trim();
      if (line.isEmpty())
      {
        continue;
      }
      sb.append(line);
      if (line.startsWith("</body>"))
      {
        break;
      }
    }
    // Read before the fixes, because it comes from the separate head page.
    String conjuId = getConjuId(file);
    // fixSpecial runs after fixItem, so its keys match the fixed text, and appendMidasi runs after
    // all conversions, so checkItem sees the final markup.
    String item = fixItem(sb.toString());
    item = fixSpecial(file, item);
    item = fixHatuon(item);
    item = fixGaiji(item);
    item = appendMidasi(item, conjuId);
    // This page holds two entries. The first dt and body id are renamed to R-02615, and the text
    // is split at the second midasi into a new dt and body for R-02616. Both strings match
    // appendMidasi's exact output, so changing the dt format makes them silently fail to match.
    if (file.getName().equals("r-02616.htm"))
    {
      item = item.replace("<dt id=\"R-02616\">retraiter</dt><body onLoad=\"init('R-02616')\">",
          "<dt id=\"R-02615\">retraiter</dt><body onLoad=\"init('R-02615')\">");
      item =
          item.replace("<span class=\"doui\">(=battre an retraite)</span><a name=\"page_top\"><span class=\"midasi\">retranchement</span></a>",
              "<span class=\"doui\">(=battre an retraite)</span></td></tr></table><hr/></body>"
                  + System.getProperty("line.separator")
                  + "<dt id=\"R-02616\">retranchement</dt><body onLoad=\"init('R-02616')\"><table><tr><td><a name=\"page_top\"><span class=\"midasi\">retranchement</span></a>");
    }
    // PDF references are added last, and each file is printed with a single println.
    item = pdfRef.makeRef(item);
    System.out.println(item);
    br.close();
    in.close();
  }

  /** get the maximum file number in the directory. */
  private int maxFileId(File dir) throws Exception
  {
    int max = 0;
    for (String file : dir.list())
    {
      // find() matches anywhere in the name, e.g. "a-00864.htm" gives 864; head pages such as
      // "a-00864_head.htm" do not match because "_head" separates the digits from ".htm".
      Matcher m = HTM.matcher(file);
      if (m.find())
      {
        int id = Integer.parseInt(m.group(1));
        if (id > max)
        {
          max = id;
        }
      }
    }
    // Zero when no name matches, which leaves loadItemPages with nothing to do.
    return max;
  }

  /** Load item pages. */
  private void loadItemPages(String dirname, File dir) throws Exception
  {
    // Names are rebuilt with five-digit padding, e.g. dirname "a" and i=12 give "a-00012.htm", so
    // files are read in numeric order and every gap below the maximum is reported.
    int n = maxFileId(dir);
    for (int i = 1; i <= n; i++)
    {
      String filename = String.format("%s-%05d.htm", dirname, i);
      File file = new File(dir.getAbsolutePath(), filename);
      if (file.isFile())
      {
        loadOneItemPage(file);
        nLoaded++;
        // nLoaded counts across all letter directories, so dots mark every 1000th file overall.
        if (nLoaded % 1000 == 0)
        {
          System.err.print(".");
        }
      }
      else
      {
        // The blank line moves the warning off the line of progress letters and dots.
        System.err.println();
        System.err.println("WARN: cannot find " + filename + ", skip it!");
      }
    }
  }

  /** output header. */
  private void outHeader() throws Exception
  {
    // Must stay identical to the prolog built in checkItem, or a validated item could behave
    // differently in the real output.
    System.out.println("<?xml version=\"1.0\"?>");
    System.out
        .println("<!DOCTYPE Dummy PUBLIC \"Dummy\" \"dtd/Dummy.dtd\" [");
    System.out
        .println("<!ENTITY % ISOCommon PUBLIC \"-//ISO//ISO Common//EN\" \"dtd/ISOCommon.dtd\" >");
    System.out.println("%ISOCommon;");
    System.out.println("]>");
    System.out.println("<royal>");
  }

  /** output tail. */
  private void outTail() throws Exception
  {
    // Written only after every directory is done; an exception that ends the run earlier leaves
    // the root open.
    System.out.println("</royal>");
  }

  /** check if the argument is a directory with some explanations if not. */
  static void checkDirectory(File dir)
  {
    // Stops the whole process with status 1 instead of throwing.
    if (!dir.isDirectory())
    {
      System.err.println("**************************");
      if (dir.exists())
      {
        System.err.println("ERROR: " + dir + " is not a directory.");
      }
      else
      {
        System.err.println("ERROR: cannot find " + dir);
      }
      System.err.println("**************************");
      System.exit(1);
    }
  }

  /** Load item pages. */
  private void loadItemPages(String path) throws Exception
  {
    File dir = new File(path);
    checkDirectory(dir);
    String dirname = dir.getName();
    outHeader();

    // A one-character name is taken as a single letter directory; any other name is treated as the
    // parent, and its subdirectories a to z are read in turn.
    if (dirname.length() != 1)
    {
      // <SOME_DIR>/royal/contents/fr/itempages
      for (char c = 'a'; c <= 'z'; c++)
      {
        // The current letter is printed to standard error as progress.
        System.err.print(c);
        dir = new File(path, Character.toString(c));
        dirname = dir.getName();
        loadItemPages(dirname, dir);
      }
    }
    else
    {
      // <SOME_DIR>/royal/contents/fr/itempages/x
      loadItemPages(dirname, dir);
    }
    outTail();
    System.err.println();
    System.err.println("done. " + nLoaded + " entries");

    if (!invalidItems.isEmpty())
    {
      // The report goes to the working directory as UTF-8, with a separator line before each dt/dd
      // pair.
      PrintWriter w = new PrintWriter(new File("erritems.txt"), "UTF-8");
      int i = 0;
      for (String t : invalidItems)
      {
        if (i % 2 == 0)
        {
          w.println("===========================");
        }
        w.println(t);
        i++;
      }
      w.flush();
      w.close();
      // Halving the size gives the number of rejected items, since each one added two strings.
      System.err.println("WARN: " + (invalidItems.size() / 2) + " invalid entries found. See erritems.txt");
    }
  }

  /**
   * main entry point.
   * @param args path to {$SOMEPATH}/royal/contents/fr/itempages, {$SOMEPATH}/royal/contents/fr/itempages/a, ...,
   *          {$SOMEPATH}/royal/contents/fr/itempages/z
   */
  public static void main(String[] args)
  {
    // With no argument only the usage is printed, and main returns normally.
    if (args.length > 0)
    {
      // Called before any output is written.
      ZephyrUtil.setUTF8Ouput();
      try
      {
        // The constructor throws if the stylesheet or the PDF index cannot be loaded, which leads
        // to the catch below.
        MakeBodyHtml app = new MakeBodyHtml();
        app.loadItemPages(args[0]);
      }
      catch (Exception e)
      {
        // An exception here ends the run without outTail, leaving the document on standard output
        // unclosed, so the exit status tells that it failed.
        e.printStackTrace();
        System.exit(1);
      }
    }
    else
    {
      System.err
          .println("Usage: java MakeBodyHtml <SOME_DIR>/royal/contents/fr/itempages{/[a-z]}");
    }
  }
}
