/*
 * Builds the `<key>` index markup for dictionary entries from tab-separated source text.
 * `splitTab` cuts a line into fields. `makeENKeys` and `makeKeys` turn English and definition
 * strings into `<key>` elements, with `makeKeys` handing each split-out piece to `appendKey`,
 * which picks the key type and flattens subscript markup. `numbering` joins several variants into
 * one numbered run.
 */
package zephyr.kagakudoujin.kagakueigo2;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class Util2 {

    public static ArrayList<String> splitTab(String line, int minSize) {
        final ArrayList<String> list = new ArrayList<String>();
        int d = 0;
        int i = 0;
        while (i < line.length()) {
            if (line.charAt(i) == '\t') {
                list.add(line.substring(d, i));
                d = i + 1;
            }
            ++i;
        }
        // Adds the last field only when it is non-empty, since `d` equals the length right after a
        // trailing tab.
        if (d < line.length()) list.add(line.substring(d));
        while (list.size() < minSize) list.add("");
        return list;
    }

    public static String dropDot(String line) {
        return line.replace("･", "");
    }

    // ------------------------------------------------------------


    private static final Pattern EN_KEY = Pattern.compile("\\(= *(.+?)\\)");

    /**
     * Emits one key per "(= text)" group, plus one for the whole string with short bracketed parts
     * removed; returns "" when neither applies.
     */
    public static String makeENKeys(String en) {
        StringBuilder sb = null;
        final Matcher m = EN_KEY.matcher(en);
        while (m.find()) {
            if (sb == null) sb = new StringBuilder();
            final String key = m.group(1);
            if (key.length() == 0) continue;
            sb.append("<key type=\"表記\">").append(key).append("</key>");
        }
        // Drops bracketed runs of one or two characters, e.g. "cell[s]" becomes "cell", which is
        // then added as an extra spelling key.
        final String enDrop = en.replaceAll("\\[.{1,2}?\\]", "");
        if (!enDrop.equals(en)) {
            if (sb == null) sb = new StringBuilder();
            sb.append("<key type=\"表記\">").append(enDrop).append("</key>");
        }
        if (sb == null) return "";
        return sb.toString();
    }


    // ------------------------------------------------------------

    // 活用形のセパレータ
    public static final String KATUYOU_DELIM_REGEX = "， *";
    public static final String KATUYOU_DELIM = "，";

    // DD→keys
    public static String makeKeys(String dd, String dt) {
        // Splits on runs of the fullwidth comma, semicolon, equals, angle, tortoise-shell and
        // round brackets and ASCII "=", so "酸，アシッド" gives two keys.
        final String[] v = dd.split("[，；＝〈〉〔〕（）=]+");
        final StringBuilder sb = new StringBuilder();
        for (String key: v) {
            key = key.trim();
            if (key.length()==0) continue;
            // Pieces with `<SUB>` are kept whole so their parentheses and dashes reach the cleanup
            // in `appendKey`; other pieces are split again on "・" and ASCII parentheses.
            if (!key.contains("<SUB>")) {
                for (String key2: key.split("[・\\(\\)]+")) {
                    appendKey(sb, key2, dt);
                }
            } else {
                appendKey(sb, key, dt);
            }
        }
        return sb.toString();
    }
    public static void appendKey(StringBuilder sb, String showKey, String dt) {
        appendKey(sb, null, showKey, dt);
    }
    /**
     * Writes `<key type="T" title="[preMark]showKey - dt">key</key>`; an all-katakana `showKey`
     * gets type かな and a hiragana key.
     */
    public static void appendKey(StringBuilder sb, String preMark, String showKey, String dt) {
        String key = showKey;
        String type = "表記";
        if (ZephyrUtil.isKatakana(showKey)) {
            type = "かな";
            key = ZephyrUtil.katakana2hiragana(showKey);
        }
        // Only keys made solely of capitals, digits, tag characters, dashes and parentheses are
        // flattened, so "H<SUB>2</SUB>O" becomes the key "H2O" while the title keeps the markup.
        if (key.contains("<SUB>") && key.matches("[A-Z0-9</>－\\-\\(\\)]+")) {
            key = key.replace("<SUB>", "");
            key = key.replace("</SUB>", "");
            key = key.replaceAll("[\\(\\)\\-－]", "");
        }
        sb.append("<key type=\"" + type + "\" title=\"");
        if (preMark!=null) sb.append(preMark);
        // Trimming comes after the katakana test and tag stripping, so those checks see the
        // untrimmed text.
        showKey = showKey.trim();
        dt = dt.trim();
        key = key.trim();
        sb.append(showKey).append(" - ").append(dt);
        sb.append("\">").append(key).append("</key>");
    }

    /**
     * A single element is appended as is, untrimmed; two or more become "1. a，2. b" with each
     * element trimmed.
     */
    public static void numbering(StringBuilder sb, String[] v) {
        if (v.length==1) {
            sb.append(v[0]);
        } else {
            int i = 1;
            for (String w: v) {
                w = w.trim();
                if (i>1) sb.append("，");
                sb.append(i).append(". ").append(w);
                ++i;
            }
        }
    }

}
