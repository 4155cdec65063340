/*
 * Loads a dictionary rendered as HTML lines, one entry per line of the form <dt
 * ...>headword</dt><dd><p>body</p></dd>, and indexes it for lookups. The constructor calls load,
 * which matches each line against DT and cleans the headword with normalizeLemma and then
 * normalizeLemma5. It appends the headword and the body to two index-aligned lists and adds the
 * headword to a set. When a headword has a 【 part, its kana and written form are cross-indexed in
 * two maps through put. Keys seen more than once are marked MULTI there, so getHyoki and getKana
 * return null for them.
 */
package zephyr.iwanami.koujien;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DicBody {
    
    /**
     * Headwords in file order; element n here pairs with element n of ddList.
     */
    private final ArrayList<String> lemmaList = new ArrayList<String>();
    /**
     * Same headwords for constant-time tests in hasLemma; duplicates collapse here but stay
     * repeated in lemmaList.
     */
    private final HashSet<String> lemmaSet = new HashSet<String>();
    private final ArrayList<String> ddList = new ArrayList<String>();
    
    /**
     * Kana before 【 mapped to the text inside 【】, or to MULTI once that kana has occurred twice.
     */
    private final HashMap<String, String> kana2hyokiMap
        = new HashMap<String, String>(250000);
    private final HashMap<String, String> hyoki2kanaMap
        = new HashMap<String, String>(250000);
    
    public DicBody(String filename) throws Exception {
        load(filename);
    }
    
    /**
     * Group 1 is the dt content and group 2 the paragraph inside dd; load skips lines that do not
     * match.
     */
    private final static Pattern DT
        = Pattern.compile("<dt[^<>]*>(.+)</dt><dd><p>(.+)</p></dd>");
    // leading ― inside 【】 stands for the omitted first part of the kana
    private final static Pattern LEMMA5_KANA1 
        = Pattern.compile("(([^‐]+?)‐[^【]+?【)―(.+?】)");
    // trailing ― inside 【】 stands for the omitted part of the kana
    private final static Pattern LEMMA5_KANA2
        = Pattern.compile("([^‐]+?‐([^‐]+?)【[^‐]+?)―(】)");
    
    /**
     * Subscript elements and their text are dropped from headwords, e.g. "x<sub>2</sub>" becomes
     * "x".
     */
    private static String normalizeLemma(String lemma) {
        // remove subscripts
        lemma = lemma.replaceAll("<sub>[^<>]+</sub>", "");
        return lemma;
    }
    
    private static String normalizeLemma5(String lemma5) {
        // Example: "アーク‐とう【―灯】" yields groups "アーク‐とう【", "アーク" and "灯】", so the ― is replaced by
        // the text before the first ‐, giving "アーク‐とう【アーク灯】".
        Matcher m = LEMMA5_KANA1.matcher(lemma5);
        if (m.find()) {
            lemma5 = lemma5.substring(0, m.start()) + m.group(1) + m.group(2) + m.group(3) + lemma5.substring(m.end());
        }
        m = LEMMA5_KANA2.matcher(lemma5);
        if (m.find()) {
            // "あか‐クローバー【赤―】" gives groups "あか‐クローバー【赤", "クローバー", "】", so the result is
            // "あか‐クローバー【赤クローバー】". Text before and after the match is kept, so
            // "しろ‐つめ‐クサ【白詰―】" gives "しろ‐つめ‐クサ【白詰クサ】".
            lemma5 = lemma5.substring(0, m.start()) + m.group(1) + m.group(2) + m.group(3) + lemma5.substring(m.end());
        }
        // convert the hyphen inside 【】
        int idx = lemma5.indexOf('【');
        // Only hyphens after the first 【 become ASCII, so the kana part keeps its ‐ and the kana
        // keys built in load are unaffected.
        if (idx > 0) {
            lemma5 = lemma5.substring(0, idx)
                + lemma5.substring(idx).replace('‐', '-');
        }
        // separate the ASCII part from the following non-ASCII part inside 【】
        lemma5 = lemma5.replaceFirst("(【[\\x00-\\x7F]+[\\x21-\\x7F])([\\x80-\\uFFFF]+】)", "$1 $2");
        // The space is inserted only between an ASCII run ending in a non-space and a following
        // non-ASCII run. "【avant-gardeフランス】" becomes "【avant-garde フランス】", while "【&#xA126;tman
        // 梵】" already has a space there and is left alone.
        return lemma5;
    }
    
    /**
     * The first occurrence of a key stores its value; a second or later one overwrites it with
     * MULTI, so the key stays ambiguous from then on.
     */
    private void put(String key, String value, HashMap<String, String> map) {
        if (!map.containsKey(key)) {
            map.put(key, value);
        } else {
            map.put(key, MULTI);
        }
    }
    
    private static final String MULTI = "MULTI"; // key is ambiguous, lookups return null
    
    /**
     * When the file cannot be read, a message goes to stderr and the indexes stay empty; otherwise
     * the file is read as Windows-31J text.
     */
    private void load(String filename) throws Exception {
        File file = new File(filename);
        if (!file.canRead()) {
            System.err.println("cannot find/read " + filename);
            return;
        }
        
        InputStream in = new FileInputStream(file);
        BufferedReader br = new BufferedReader(new InputStreamReader(in,
            "Windows-31J"));
        String line;
        while ((line = br.readLine()) != null) {
            Matcher m = DT.matcher(line);
            if (! m.find()) {
                continue;
            }
            
            String lemma = normalizeLemma5(normalizeLemma(m.group(1)));
            lemmaList.add(lemma);
            lemmaSet.add(lemma);
            ddList.add(m.group(2));
            
            int idx = lemma.indexOf('【');
            // idx > 0 skips headwords without 【 and those starting with it. hyoki drops the 【 and
            // the last character, e.g. "あか‐クローバー【赤クローバー】" gives kana "あか‐クローバー" and hyoki
            // "赤クローバー".
            if (idx > 0) {
                String kana = lemma.substring(0, idx);
                String hyoki = lemma.substring(idx + 1, lemma.length() - 1);
                put(kana, hyoki, kana2hyokiMap);
                put(hyoki, kana, hyoki2kanaMap);
            }
        }
        br.close();
        System.err.println("load " + lemmaList.size() + " lemmas from " + filename);
    }
    
    /**
     * Returns the internal list itself, not a copy, so changes made by a caller are seen by this
     * object; index n matches index n of getDD.
     */
    public ArrayList<String> getLemmas() {
        return lemmaList;
    }
    
    public ArrayList<String> getDD() {
        return ddList;
    }
    
    public boolean hasLemma(String lemma) {
        return lemmaSet.contains(lemma);
    }
    
    /**
     * MULTI is compared by reference, so only the sentinel stored by put counts as ambiguous; kana
     * that are unknown or ambiguous both yield null.
     */
    public String getHyoki(String kana) {
        String hyoki = kana2hyokiMap.get(kana);
        if (hyoki != null && hyoki != MULTI) {
            return hyoki;
        }
        return null;
    }
    
    public String getKana(String hyoki) {
        String kana = hyoki2kanaMap.get(hyoki);
        if (kana != null && kana != MULTI) {
            return kana;
        }
        return null;
    }
    
    /**
     * Prints normalizeLemma5 results for sample headwords covering a leading ―, ASCII spellings
     * with and without a space, and a trailing ―.
     */
    public static void main(String[] argv) throws Exception {
        System.out.println(normalizeLemma5("アーク‐とう【―灯】"));
        System.out.println(normalizeLemma5("アーサーおう‐ものがたり【―王物語】"));
        System.out.println(normalizeLemma5("アートマン【&#xA126;tman梵】"));
        System.out.println(normalizeLemma5("アートマン【&#xA126;tman 梵】"));
        System.out.println(normalizeLemma5("アヴァン‐ギャルド【avant-gardeフランス】"));
        System.out.println(normalizeLemma5("あか‐クローバー【赤―】"));
    }
}
