/*
 * Groups headwords from oed-N.txt files into runs of consecutive entries whose normalized first
 * character matches, and stores each run under the normalized form of its first headword. output
 * then checks those runs against the fixed table LIST and prints each listed run whose length
 * matches as "normalized TAB original" lines to standard output, after writing run sizes and end
 * points to standard error. loadDir resets the run state for each directory, and output runs only
 * after all loading.
 */
package zephyr.oxford.oed;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;

import zephyr.util.MultiTreeMap;
import zephyr.util.ZephyrUtil;

public class SortLemma
{

    private class ListComp implements Comparator<LinkedList<String>> {
        @Override
        public int compare(LinkedList<String> o1, LinkedList<String> o2) {
            return o2.size() - o1.size();
        }
    }

    private static final HashSet<Character> ignoreChars = new HashSet<Character>();

    /**
     * Same reduction as MakeLemmaList.normalize: the text before the first comma, with ignoreChars
     * removed, then dropMarks, lowercasing and trimming.
     */
    private String normalize(String line)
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
     * Each run is put under its first headword's normalized key; output reads the runs for a key
     * back as a list through getList.
     */
    private final MultiTreeMap<String, LinkedList<String>> lemmaMap = new MultiTreeMap<String, LinkedList<String>>();
    /**
     * First character of the last normalized lemma, with digits folded to '0'; a trimmed lemma
     * never starts with ' ', so this starting value always opens a new run.
     */
    private char lastHead = ' ';
    private LinkedList<String> lemmaList = null;

    private void addLemma(String line)
    {
        String lemma = normalize(line);
        // Empty lemmas are skipped without touching lastHead.
        if (lemma.length() == 0)
            return;
        // Headwords "apple", "abbot", "bee" in that order form the run ["apple", "abbot"] under
        // "apple" and the run ["bee"] under "bee"; a later "azure" starts a new run instead of
        // rejoining the first.
        char head = lemma.charAt(0);
        if ('0' <= head && head <= '9')
            head = '0';
        if (lastHead != head) {
            lemmaList = new LinkedList<String>();
            lemmaMap.put(lemma, lemmaList);
            lastHead = head;
        }
        lemmaList.add(line);
    }

    private void loadFile(File file) throws Exception
    {
        java.io.InputStream in = new java.io.FileInputStream(file);
        java.io.BufferedReader br = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, "UTF-8"));

        String line;
        boolean found = false;
        // The first line of a file, and the first line after each delimiter, that is neither blank
        // nor a banner is the entry's headword; later lines of the entry are ignored.
        while ((line = br.readLine()) != null) {
            if (line.equals(MakeBodyHtml.ENTRY_DELIM)) {
                found = false;
                continue;
            }
            if (found)
                continue;
            if (line.startsWith("Draft entry "))
                continue;
            if (line.startsWith("Additions "))
                continue;
            if (line.isEmpty())
                continue;
            found = true;
            addLemma(line);
        }
        br.close();
    }

    private void output()
    {
        ListComp comp = new ListComp();
        // Diagnostic pass: sorts the runs under each key longest first and prints each run's size,
        // first headword and last headword.
        for (String key : lemmaMap.keySet()) {
            LinkedList<LinkedList<String>> listList = lemmaMap.getList(key);
            Collections.sort(listList, comp);
            for (LinkedList<String> list : listList) {
                System.err.println(list.size() + "\t" +
                        list.getFirst() + "\t" +
                        list.getLast());
            }
        }

        String prevLemma = "";
        for (String[] s : LIST) {
            String key = s[0];
            int len = Integer.parseInt(s[1]);
            System.err.println(key + "\t" + len);
            // Takes the first element of the list getList returns for the row's normalized key; a
            // row whose length disagrees with that run is skipped entirely.
            LinkedList<String> list = lemmaMap.getList(normalize(key)).getFirst();
            if (list.size() != len)
                continue;
            int idx = 0;
            // When this run starts with the headword printed last for the previous row, that
            // headword is skipped so it appears only once; a one-element run equal to it is still
            // printed, because the reset below puts idx back to 0.
            if (idx < len) {
                if (prevLemma.equals(list.get(idx)))
                    idx++;
            }
            if (idx == len)
                idx = 0; // no multiple instances
            for (; idx < len; idx++) {
                String lemma = list.get(idx);
                System.out.println(normalize(lemma) + "\t" + lemma);
                prevLemma = lemma;
            }
        }
    }

    private void loadDir(String dirname) throws Exception {
        // Runs must not continue across directories, though they do continue across the files of
        // one directory.
        lastHead = ' ';
        lemmaList = null;
        System.err.println("check " + dirname);
        File dir = new File(dirname);

        for (int i = 0; i < 50; i++) {
            File f = new File(dir, "oed-" + i + ".txt");
            if (!f.exists()) continue;
            loadFile(f);
        }
    }

    /**
     * Each row gives a key, normalized before lookup, and the exact run length that run needs in
     * order to be printed; rows are processed in this order.
     */
    private static final String[][] LIST = {
        { "0898 number, n. Brit.", "14", },
        { "A", "16585", },
        { "B", "15072", },
        { "C", "26838", },
        { "D", "14897", },
        { "E", "10252", },
        { "F", "3121", },
        { "field, n.", "2", },
        { "fieldage rare.", "11499", },
        { "G", "7010", },
        { "graving, vbl. n.1", "2854", },
        { "H", "6237", },
        { "hokey-pokey slang or colloq.", "4926", },
        { "I", "7861", },
        { "integrant, a. (n.)", "676", },
        { "indeˈpendentism", "7581", },
        { "J", "2383", },
        { "K", "3602", },
        { "L", "2254", },
        { "ˈlaw-aˈbiding, a.", "664", },
        { "† ˈleafit Obs.", "6877", },
        { "M", "13123", },
        { "monkey, n.", "4937", },
        { "N", "6116", },
        { "O", "8139", },
        { "P", "20903", },
        { "profilograph", "4418", },
        { "Q", "1843", },
        { "R", "901", },
        { "S", "35196", },
        { "T", "15977", },
        { "U", "737", },
        { "umbrella", "12554", },
        { "V", "5536", },
        { "W", "8964", },
        { "X", "164", },
        { "Y", "2348", },
        { "Z", "780", },
    };

    public static void main(String[] args) throws Exception
    {
        SortLemma app = new SortLemma();
        if (args.length == 0) {
            File dir = new File("data");
            for (String name : dir.list()) {
                app.loadDir("data/" + name);
            }
        } else {
            app.loadDir(args[0]);
        }
        app.output();
    }

}
