/*
 * Builds a sorted headword index from the oed-N.txt files of one or more directories. loadFile
 * picks each entry's first real line, addLemma records it and updates the letter statistics, and
 * loadFile later stores the entry's character size under it. output prints one "line TAB headword
 * TAB size" row per lemma in LemmaComp order to standard output, and writes the letter
 * distribution, oversized entries and unusual characters to standard error.
 */
package zephyr.oxford.oed;

import java.io.File;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import zephyr.util.ZephyrUtil;

public class MakeLemmaList
{

    /**
     * Orders raw headword lines by their normalized form; equal forms are ordered by the trimmed
     * text after the first comma when both lines have one, and otherwise by the raw lines. It
     * returns 0 only when both tails match or the lines are equal, and a TreeMap then treats the
     * two lines as one key.
     */
    static class LemmaComp implements Comparator<String> {
        private String tail(String line) {
            int idx = line.indexOf(',');
            if (idx > 0)
                return line.substring(idx + 1).trim();
            return null;
        }
        @Override
        public int compare(String o1, String o2) {
            String s1 = MakeLemmaList.normalize(o1);
            String s2 = MakeLemmaList.normalize(o2);
            int r = s1.compareTo(s2);
            if (r != 0)
                return r;
            // same lemma, separated according to the postfix after ,
            s1 = tail(o1);
            s2 = tail(o2);
            if (s1 != null && s2 != null)
                return s1.compareTo(s2);
            return o1.compareTo(o2);
        }
    }
    /**
     * Keyed by the raw headword line; a later line that LemmaComp ranks equal reuses the first key
     * and overwrites its size.
     */
    private final TreeMap<String,Integer> lemmas = new TreeMap<String,Integer>(new LemmaComp());

    /**
     * Cuts the line at its first comma (unless the comma is at position 0), drops every
     * ignoreChars character, then applies dropMarks, lowercasing and trimming; "hokey-pokey slang
     * or colloq." loses its hyphen, spaces and dot before lowercasing.
     */
    private static String normalize(String line)
    {
        int idx = line.indexOf(','); // keep only the part before the first comma
        if (idx > 0)
            line = line.substring(0, idx);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (ignoreChars.contains(c))
                continue;
            sb.append(c);
        }
        return ZephyrUtil.dropMarks(sb.toString()).toLowerCase().trim();
    }

    /**
     * Takes the first word: leading commas, spaces and parentheses are skipped, the next one ends
     * the word, and ignoreChars are dropped. From "† ˈleafit Obs." it collects "leafit". Trailing
     * digits are then cut, so "field2" gives "field", but an all-digit word such as "0898" is kept
     * whole.
     */
    private static String headword(String line)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ',' || c == ' ' || c == '(') {
                if (sb.length() > 0) break;
                continue;
            }
            if (!ignoreChars.contains(c))
                sb.append(c);
        }
        String s =  ZephyrUtil.dropMarks(sb.toString()).toLowerCase().trim();
        if (!s .matches("^[0-9]+$"))
            return s.replaceFirst("[0-9]+$", "");
        return s;
    }

    /**
     * Slots 0 to 25 count normalized lemmas by first letter a to z; the last slot counts every
     * other first character.
     */
    private int[] count = new int[27];
    /**
     * The first two characters of each normalized lemma, or the whole of a one-character one, used
     * to list which second letters follow each first letter.
     */
    private final TreeSet<String> headSet = new TreeSet<String>();

    /**
     * normalize and headword remove these characters; the static block fills the set during class
     * initialization, before any lemma is compared.
     */
    private static final HashSet<Character> ignoreChars = new HashSet<Character>();

    static {
        // ignore chars in   " !\"#$%&'()'-=^~\\|@`[{]};+:*<>,./?_"
        //        and broken   'ˌˈ‖—'
        // 00B6 para
        // 2006 extra space
        // 2013 en dash, 2018 ‘ 2019 ’ 2020 † 2032 ′
        final String ignore = " !\"#$%&'()'-=^~\\|@`[{]};+:*<>,./?_\u2020\u02CC\u02C8\u2016\u2014\u00B6\u2006\u2013\u2018\u2032\u2019";
        for (int i = 0; i < ignore.length(); i++)
            ignoreChars.add(ignore.charAt(i));
    }

    /**
     * Characters of normalized lemmas that are neither a to z nor 0 to 9.
     */
    private final TreeSet<Character> irregChars = new TreeSet<Character>();

    private void addLemma(String line)
    {
        String dt = normalize(line);
        // Lines that normalize to nothing are neither added nor counted.
        if (dt.length() == 0)
            return;
        // The 0 is a placeholder; loadFile replaces it with the entry size at the entry's end.
        lemmas.put(line, 0);

        char c = dt.charAt(0);
        if ('a' <= c && c <= 'z')
            count[c - 'a']++;
        else
            count[count.length - 1]++;
        if (dt.length() >= 2)
            headSet.add(dt.substring(0, 2));
        else
            headSet.add(dt);

        for (int i = 0; i < dt.length(); i++) {
            c = dt.charAt(i);
            if (c < 'a' || 'z' < c) {
                if (c < '0' || '9' < c) {
                    irregChars.add(c);
                }
            }
        }
    }

    private void loadFile(File file) throws Exception {
        java.io.InputStream in = new java.io.FileInputStream(file);
        java.io.BufferedReader br = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, "UTF-8"));
        String line;
        // The first non-empty, non-banner line after a delimiter is the headword. size counts the
        // characters of every line in the entry, banners included, without line terminators. An
        // entry without a headword is not stored. The last entry of a file has no closing
        // delimiter and is sized after the loop.
        boolean found = false;
        int size = 0;
        String dt = null;
        while ((line = br.readLine()) != null) {
            if (line.equals("======")) {
                if (found)
                    lemmas.put(dt, size);
                found = false;
                size = 0;
                continue;
            }
            size += line.length();

            if (found)
                continue;
            if (line.startsWith("Draft entry "))
                continue;
            if (line.startsWith("Additions "))
                continue;
            if (line.isEmpty())
                continue;
            addLemma(line);
            found = true;
            dt = line;
        }
        br.close();
        if (found)
            lemmas.put(dt, size);
    }

    private void loadDir(String dirname) throws Exception {
        System.err.println("check " + dirname);
        File dir = new File(dirname);

        // Tries oed-0.txt to oed-49.txt and skips missing numbers rather than stopping.
        for (int i = 0; i < 50; i++) {
            File f = new File(dir, "oed-" + i + ".txt");
            if (!f.exists()) continue;
            loadFile(f);
        }
    }

    private void output()
    {
        // output all lemmas
        Iterator<Map.Entry<String,Integer>> it = lemmas.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,Integer> e = it.next();
            String lemma = e.getKey();
            int size = e.getValue();
            System.out.println(lemma + "\t" + headword(lemma) + "\t" + size);
            if (size > 100000) {
                System.err.println(lemma + "\t" + size);
            }
        }
        // check compactness of distributions
        for (int i = 0; i < 26; i++) {
            char c0 = (char)('a' + i);
            System.err.println("count[" + c0 + "]=" + count[i]);

            System.err.print("\t");
            for (char c1 = 'a'; c1 <= 'z'; c1++) {
                String s2 = Character.toString(c0) + c1;
                if (headSet.contains(s2))
                    System.err.print(c1 + " ");
            }
            System.err.println();
        }
        // The catch-all slot is printed under the label 0.
        System.err.println("count[" + 0 + "]=" + count[count.length - 1]);

        System.err.println("irregular chars : " + irregChars.toString());

        System.err.println(lemmas.size() + " lemmas");
    }

    public static void main(String[] args) throws Exception
    {
        MakeLemmaList app = new MakeLemmaList();
        if (args.length == 0) {
            File dir = new File("data");
            // Without an argument every name under data is loaded as a directory, and all results
            // accumulate in the same map and counters.
            for (String name : dir.list()) {
                app.loadDir("data/" + name);
            }
        } else {
            app.loadDir(args[0]);
        }
        app.output();
    }

}
