/*
 * Maps an English word form to its lemma candidates. Static setup loads the WordNet lemma list and
 * exception list from the working directory and adds the irregular verb forms. A failed load only
 * prints a message and leaves that table empty. `lemma` lowercases the word and checks the
 * exceptions, then tries suffix rewrites in `postsMap` order. It accepts the first rewrite that is
 * an exception form or a known lemma and otherwise returns the word itself.
 */
package zephyr.kenkyusha.readers3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedList;

import zephyr.util.MultiHashMap;
import zephyr.util.MultiLinkedHashMap;

public class Lemmatizer {

    /**
     * Keys are tried in the order first put, and each key's values in the order put: s, ses,
     * ves, xes, zes, ches, shes, men, ies, es→e, es→"", ed→e, ed→"", ing→e, ing→"", er→"",
     * er→e, est→"", est→e.
     */
    private static final MultiLinkedHashMap<String, String> postsMap = new MultiLinkedHashMap<>();
    static {
        postsMap.put("s", "");
        postsMap.put("ses", "s");
        postsMap.put("ves", "f");
        postsMap.put("xes", "x");
        postsMap.put("zes", "z");
        postsMap.put("ches", "ch");
        postsMap.put("shes", "sh");
        postsMap.put("men", "man"); // woman / women
        postsMap.put("ies", "y");
        postsMap.put("s", "");
        postsMap.put("ies", "y");
        postsMap.put("es", "e");
        postsMap.put("es", "");
        postsMap.put("ed", "e");
        postsMap.put("ed", "");
        postsMap.put("ing", "e");
        postsMap.put("ing", "");
        postsMap.put("er", "");
        postsMap.put("est", "");
        postsMap.put("er", "e");
        postsMap.put("est", "e");
    }

    /**
     * Known base forms, with underscores turned into spaces by `loadLemma`.
     */
    private static final HashSet<String> lemmaSet;

    private static final String WORDNET_LEMMA_FILENAME
            = "wordnet-lemma.txt";

    /**
     * Inflected form to one or more lemmas, from the exception file and `IrregularVerbs.TABLE`.
     */
    private static final MultiHashMap<String, String> excMap;

    private static final String WORDNET_EXC_FILENAME
            = "wordnet-exc.txt";

    static {
        lemmaSet = new HashSet<>();
        excMap = new MultiHashMap<>();
        try {
            loadLemma(WORDNET_LEMMA_FILENAME);
        } catch (Exception e) {
            System.err.println("cannot load " + WORDNET_LEMMA_FILENAME);
        }
        try {
            loadExc(WORDNET_EXC_FILENAME);
        } catch (Exception e) {
            System.err.println("cannot load " + WORDNET_EXC_FILENAME);
        }
        int nExc = excMap.size();
        // add the irregular verb forms (columns 1 and 2) as exceptions
        for (String[] verbs: IrregularVerbs.TABLE) {
            final String lemma = verbs[0];
            for (int form=1; form<=2; ++form) {
                // A column may hold several forms separated by non-letters, e.g. "was/were" yields
                // "was" and "were".
                for (String word: verbs[form].split("[^a-z]+")) {
                    if (!word.isEmpty()) excMap.putUniq(word, lemma);
                }
            }
        }
        System.err.println(nExc + " -> " + excMap.size());
    }

    // ------------------------------------------------------------

    private static void loadLemma(String filename) throws Exception {
        final InputStream in = new FileInputStream(new File(filename));
        // Uses the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line=br.readLine())!=null) {
            final String word = line.replace('_', ' ');
            lemmaSet.add(word);
        }
        br.close();
        System.err.println("load " + lemmaSet.size() + " entries from " + filename);
    }

    private static void loadExc(String filename) throws Exception {
        final InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line=br.readLine())!=null) {
            final String[] v = line.split(" ");
            // Lines without exactly two space-separated fields are skipped.
            if (v.length==2) excMap.putUniq(v[0], v[1]);
        }
        br.close();
        System.err.println("load " + excMap.size() + " entries from " + filename);
    }

    // ------------------------------------------------------------

    private static LinkedList<String> makeWordList(String word) {
        final LinkedList<String> list = new LinkedList<>();
        list.add(word);
        return list;
    }

    // all lowercase
    public static LinkedList<String> lemma(String word) {
        word = word.toLowerCase();
        LinkedList<String> lemmaList = excMap.getList(word);
        if (lemmaList!=null) return lemmaList;

        // Because "s" comes first, "boxes" tries "boxe" before the "xes" rule offers "box". An
        // exception hit on the rewritten form wins over a lemma-set hit for that same form.
        for (String post: postsMap.keySet()) for (String post2: postsMap.getList(post)) {
            if (word.endsWith(post)) {
                // E.g. "walking" with "ing"→"e" gives "walke"; if that fails, "ing"→"" gives
                // "walk", which is returned when it is in the lemma set.
                final String word2 = word.substring(0, word.length()-post.length()) + post2;
                lemmaList = excMap.getList(word2);
                if (lemmaList!=null) return lemmaList;
                if (lemmaSet.contains(word2)) return makeWordList(word2);
            }
        }
        // Falls back to the lowercased word in a new one-element list.
        return makeWordList(word);
    }

    private static void test(String word) {
        System.out.println(word + "\t" + lemma(word));
    }

    public static void main(String[] args) throws Exception {
        test("drunken");
        test("walking");
        test("walk");
        test("cat");
        test("cats");
        test("Cats");
        test("best");
        test("gone");
        test("fast");
        test("faster");
        test("mentioned");
        test("mention");
        test("drink");
        test("drinks");
        test("drunk");
        test("drinking");
        test("good");
        test("better");
        test("best");
    }

}
