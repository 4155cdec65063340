/*
 * Builds an HTML index of dictionary examples from a dictionary body read as Windows-31J. parse
 * groups example lines and idioms, with their Japanese, under the current headword, and putYourei
 * files each one under English word-pair keys and Japanese token-pair keys in youreiMap. output
 * then prints every key with its examples as dt/dd pairs on standard output, with counts on
 * standard error. mecabInit must run before parse, because putYourei tokenizes Japanese with the
 * shared tagger and lattice, and mecabFini releases them afterwards.
 */
package zephyr.kenkyusha.readers3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.moraleboost.mecab.Lattice;
import net.moraleboost.mecab.Node;
import net.moraleboost.mecab.impl.StandardTagger;

import zephyr.util.MultiTreeMap;
import zephyr.util.ZephyrUtil;

public class MakeYoureiHtml {
    /**
     * Orders keys ignoring case, then breaks ties case-sensitively, so "Go" and "go" stay separate
     * keys yet sit side by side, with "Go" first.
     */
    private class IgnoreCaseComp implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            int r = o1.compareToIgnoreCase(o2);
            if (r != 0) return r;
            return o1.compareTo(o2);
        }
    }

    private StandardTagger tagger = null;
    private Lattice lattice = null;

    /**
     * Releases any earlier tagger first, so a second call does not leave native MeCab objects
     * behind; the empty string passes the tagger no options.
     */
    private void mecabInit() {
        mecabFini();
        tagger = new StandardTagger("");
        lattice = tagger.createLattice();
    }

    private void mecabFini() {
        if (lattice != null) {
            lattice.destroy();
            lattice = null;
        }
        if (tagger != null) {
            tagger.destroy();
            tagger = null;
        }
    }
    
    /**
     * One example: the headword it came from, its English HTML, and its Japanese HTML, which is
     * null when the line had none.
     */
    static class Yourei {
        final String lemma;
        final String en, jp;

        Yourei(String l, String e, String j) {
            lemma = l;
            en = e;
            jp = j;
        }
    }

    private final MultiTreeMap<String, Yourei> youreiMap =
        new MultiTreeMap<String, Yourei>(new IgnoreCaseComp());

    /**
     * DT takes the first dt on a line. YOUREI takes the English up to the first full-width space,
     * with optional Japanese after it in group 3. IDIOM puts the marker tag, which may follow
     * full-width spaces, in group 2 and the text in group 3.
     */
    private static final Pattern DT = Pattern.compile("<dt[^>]*>(.+?)</dt>");
    private static final Pattern YOUREI = Pattern.compile("<p>　- ([^　]+)(　(.+?))?</p>");
    private static final Pattern IDIOM = Pattern.compile("<p([^>]*)>　*(<idiom/>|<idiomjp/>)　*(.+?)</p>");

    /**
     * Reduces English HTML to plain words: ASCII letters, hyphens, spaces and apostrophes are
     * kept, text between < and > is dropped, and any other character becomes a space before runs
     * of spaces collapse. For example "<i>don't</i> go, now" gives "don't go now".
     */
    private String dropMarks(String txt) {
        StringBuilder sb = new StringBuilder();
        boolean inTag = false;
        for (int i = 0; i < txt.length(); ++i) {
            char c = txt.charAt(i);
            if (inTag == false) {
                // not in tag
                if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || c == '-' || c == ' ' || c == '\'') {
                    sb.append(c);
                    continue;
                }
                if (c == '<') {
                    inTag = true;
                } else {
                    sb.append(" ");
                }
            } else if (inTag) {
                // in tag
                if (c == '>') inTag = false;
            }
        }
        
        return sb.toString().replaceAll(" +", " ").trim();
    }

    /**
     * Scratch collections reused across putYourei calls; keySet holds the keys already used for
     * the current example, so it is filed only once under a key even when two word pairs yield
     * that key.
     */
    private final HashSet<String> keySet = new HashSet<String>();
    private final LinkedList<String> keyList = new LinkedList<String>();
    private final ArrayList<String> jpWordList = new ArrayList<String>();

    private static final int YOUREI_MAX_ENTRY = 300;

    /**
     * Pairs each English word with the next word, or with the word after an a/an/the, over every
     * lemma combination Lemmatizer gives; the last word stands alone. For "take a look" the keys
     * come from take+look, a+look and look. The Japanese, when present, is tokenized by MeCab.
     */
    private void putYourei(String dt, String en, String jp) {
        keySet.clear();
        String en2 = dropMarks(en);
        String[] words = en2.split(" +");
        ArrayList<LinkedList<String>> lemmaWords =
            new ArrayList<LinkedList<String>>(words.length);
        for (int i = 0; i < words.length; ++i) {
            lemmaWords.add(Lemmatizer.lemma(words[i]));
        }

        Yourei yourei = new Yourei(dt, en, jp);
        for (int i = 0; i < words.length; ++i) {
            keyList.clear();
            for (String key0: lemmaWords.get(i)) {
                // The article test uses the surface form of the next word and needs two words
                // after i, so at the second-to-last word an article is paired like any other word.
                if (i < words.length - 2 &&
                    (words[i+1].equals("a") || words[i+1].equals("an") || words[i+1].equals("the"))) {
                    for (String key2: lemmaWords.get(i+2))
                        keyList.add(key0 + " " + key2);
                } else if (i < words.length - 1) {
                    for (String key1: lemmaWords.get(i+1))
                        keyList.add(key0 + " " + key1);
                } else {
                    keyList.add(key0);
                }
            }
            for (String key: keyList) {
                if (!keySet.contains(key)) {
                    youreiMap.put(key, yourei);
                    keySet.add(key);
                }
            }
        }
        if (jp != null) {
            jpWordList.clear();
            
            // The stored example keeps the Japanese as read; only the text given to MeCab passes
            // through hex2uni.
            lattice.setSentence(ZephyrUtil.hex2uni(jp));
            tagger.parse(lattice);
            for (Node node = lattice.bosNode(); node != null; node = node.next()) {
                String surface = node.surface();
                String feature = node.feature();
                // Empty surfaces, tokens starting with a character below 256, and tokens holding
                // angle brackets are not used as keys.
                if (surface.isEmpty() || surface.charAt(0) < 256 || surface.contains("<") || surface.contains(">"))
                    continue;
                if (feature.startsWith("記号,")) {
                    if (surface.equals("。")) ;
                    else if (surface.equals("、")) ;
                }
                jpWordList.add(surface);
            }

            // Each token is joined without a space to the next one: tokens A, B, C give keys AB,
            // BC and C.
            for (int i = 0; i < jpWordList.size(); ++i) {
                String key = jpWordList.get(i);
                if (i < jpWordList.size() - 1) {
                    key += jpWordList.get(i + 1);
                }
                if (!keySet.contains(key)) {
                    youreiMap.put(key, yourei);
                    keySet.add(key);
                }
            }
        }
    }
    
    private void outputYourei() {
        MultiTreeMap<String, Yourei> map = youreiMap;
        String dtPre = "<dt title=\"■ ";
        for (String key: map.keySet()) {
            LinkedList<Yourei> list = map.getList(key);
            System.out.println(dtPre + key + " " + list.size()+"\">■ " + key + "</dt><dd>" + list.size());
            int n = 0;
            for (Yourei yourei: list) {
                String en = yourei.en.replace("href=\"#", "href=\"body.html#");
                if (yourei.jp != null) {
                    String jp = yourei.jp.replace("href=\"#", "href=\"body.html#");
                    System.out.println("<p>[" + yourei.lemma + "] " + en + "　" + jp + "</p>");
                } else {
                    System.out.println("<p>[" + yourei.lemma + "] " + en + "</p>");
                }
                // Prints at most YOUREI_MAX_ENTRY (300) examples per key. A cut, when examples are
                // left, is marked with "...." and the key and its full count are logged.
                if (++n >= YOUREI_MAX_ENTRY && n < list.size()) {
                    System.out.println("....");
                    System.err.println(key + "\t" + list.size());
                    break;
                }
            }
            System.out.println("</dd>");
        }
    }

    private void output() {
        System.out.println("<html><body>");
        outputYourei();
        System.out.println("</body></html>");
    }

    private void parse(String filename) throws Exception {
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
        String line;
        String dt = "";
        String idiomEn = null, idiomJp = null;
        int nDt = 0;
        int nYourei = 0;
        int nIdiom = 0;
        
        while ((line = br.readLine()) != null) {
            Matcher m;

            m = DT.matcher(line);
            if (m.find()) {
                if (idiomEn != null) {
                    putYourei(dt, idiomEn, idiomJp);
                    ++nIdiom;
                    idiomEn = idiomJp = null;
                }
                dt = m.group(1);
                dt = dt.replaceAll("&#xb7;", "");
                dt = ZephyrUtil.dropMarks(ZephyrUtil.hex2uni(dt));
                ++nDt;
                continue;
            }

            m = YOUREI.matcher(line);
            if (m.find()) {
                if (idiomEn != null) {
                    putYourei(dt, idiomEn, idiomJp);
                    ++nIdiom;
                    idiomEn = idiomJp = null;
                }
                String en = m.group(1);
                String jp = m.group(3);                
                putYourei(dt, en, jp);
                ++nYourei;
                continue;
            }

            m = IDIOM.matcher(line);
            if (m.find()) {
                String tag = m.group(2);
                // A new idiom files the pending one first; an <idiomjp/> line is joined to the
                // pending Japanese with <br>, and is dropped when no idiom is pending.
                if (tag.equals("<idiom/>")) {
                    if (idiomEn != null) {
                        putYourei(dt, idiomEn, idiomJp);
                        ++nIdiom;
                    }
                    idiomEn = m.group(3);
                    idiomJp = null;
                } else {
                    if (idiomEn != null) {
                        if (idiomJp == null)
                            idiomJp = m.group(3);
                        else
                            idiomJp += "<br>" + m.group(3);
                    }
                }
                continue;
            }
            
            if (idiomEn != null) {
                if (line.startsWith("<p>　") && line.endsWith("</p>")) {
                    // Cuts only the "<p>" and "</p>" tags, so the leading full-width space stays
                    // in the Japanese.
                    String jppart = line.substring(3, line.length() - 4);
                    if (idiomJp == null)
                        idiomJp = jppart;
                    else
                        idiomJp += "<br>" + jppart;
                    continue;
                }
                // Any other line ends the idiom; the line itself is not used.
                putYourei(dt, idiomEn, idiomJp);
                ++nIdiom;
                idiomEn = idiomJp = null;
            }
        }

        if (idiomEn != null) {
            putYourei(dt, idiomEn, idiomJp);
            ++nIdiom;
            idiomEn = idiomJp = null;
        }
        
        br.close();

        System.err.println(nDt + " 主見出し");
        System.err.println(nYourei + " 用例");
        System.err.println(nIdiom + " 成句");
    }

    /**
     * Takes the body file as its only argument; mecabFini runs in finally so the tagger is
     * released even when parsing fails.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            ZephyrUtil.setUTF8Ouput();
            MakeYoureiHtml app = new MakeYoureiHtml();
            try {
                app.mecabInit();
                app.parse(args[0]);
                app.output();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                app.mecabFini();
            }
        } else {
            System.err.println("Usage: java MakeYoureiHtml body.html");
        }
    }
}
