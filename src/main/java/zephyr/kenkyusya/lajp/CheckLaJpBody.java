/*
 * Checks a Latin–Japanese dictionary text against a reference dump and writes a corrected copy to
 * standard output. loadLaJpFix and loadEsbody must run first: they fill fixMap with manual
 * replacements and esEntries with reference entries. loadLaJpBody then pairs the n-th headword of
 * the body with the n-th reference entry, and each indented line with the next reference line.
 * Where the two differ only by a vowel the reference has and the body lacks, the body word gets
 * the text mapped in extCharsMap; a mismatch it cannot explain ends the process through
 * invalidEntry.
 */
package zephyr.kenkyusya.lajp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.UTF8toSJIS;
import zephyr.util.UnescapeChars;
import zephyr.util.ZephyrUtil;

public class CheckLaJpBody {
    /**
     * A manual correction: before is replaced by after in the headword and in each of its indented
     * lines.
     */
    private static class FixEntry {
        final String before;
        final String after;
        FixEntry(String b, String a) {
            before = b;
            after = a;
        }
    }
    
    private final HashMap<String, FixEntry> fixMap = new HashMap<String, FixEntry>();

    /**
     * Each line is tab-separated: headword, text to replace and its replacement; or headword and a
     * replacement for the whole headword. A later line for the same headword overrides an earlier
     * one.
     */
    private void loadLaJpFix(String filename) throws Exception {
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = br.readLine()) != null; ) {
            String[] words = line.split("\t");
            if (words.length == 3)
                fixMap.put(words[0], new FixEntry(words[1], words[2]));
            else if (words.length == 2)
                fixMap.put(words[0], new FixEntry(words[0], words[1]));
            else
                System.err.println("invalid lajpfix line: " + line);
        }
        br.close();
        System.err.println("loaded " + fixMap.size() + " fix entries");                
    }

    private static class EsEntry {
        final String dt;
        /**
         * Reference lines in order; loadLaJpBody removes one per indented body line.
         */
        final LinkedList<String> lines = new LinkedList<String>();
        
        EsEntry(String dt) {
            this.dt = dt;
        }
    }
    
    private final LinkedList<EsEntry> esEntries = new LinkedList<EsEntry>();

    /**
     * Matches four hex digits starting with 0, or the single code 762D.
     */
    private static final String HEXCODE_REGEXP = "(0[0-9A-F]{3}|762D)";
    private static final Pattern HEXCODE = Pattern.compile(HEXCODE_REGEXP);

    /**
     * Replaces each hex code with the character of that code, upper-cased, and copies the text
     * between codes unchanged; "00E9" becomes "É".
     */
    private String toUnicode(String line) {
        StringBuffer sb = new StringBuffer();
        
        int i = 0;
        for (Matcher m = HEXCODE.matcher(line); m.find(); ) {
            if (i < m.start()) {
                sb.append(line.substring(i, m.start()));
            }
            int code = Integer.parseInt(m.group(1), 16);
            char c = (char)code;
            c = Character.toUpperCase(c);
            sb.append(c);
            i = m.end();
        }
        if (i < line.length()) {
            sb.append(line.substring(i));
        }

        return sb.toString();
    }

    /**
     * "======" lines separate entries; the first line of the file and the first line after each
     * separator is the entry's headword, the rest are its lines, all decoded by toUnicode.
     */
    private void loadEsbody(String filename) throws Exception {
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        boolean bNew = true;
        EsEntry entry = null;
        for (String line; (line = br.readLine()) != null; ) {
            if (line.equals("======")) {
                bNew = true;
                continue;
            }
            line = toUnicode(line);
            if (bNew) {
                entry = new EsEntry(line);
                esEntries.add(entry);
                bNew = false;
            } else {
                entry.lines.add(line);
            }
        }

        br.close();
        System.err.println("loaded " + esEntries.size() + " entries");        
    }
    
    private static final String WORD_REGEXP = "([a-zA-ZĀĒĪŌŪ]+)";
    private static final Pattern WORD = Pattern.compile(WORD_REGEXP);

    /**
     * Returns line0 itself when its upper-case form equals the reference line. Otherwise it drops
     * bracket and quote marks, spells accented capitals as names such as EACUTE, and walks both
     * lines word by word; each differing pair goes to makeFixedWord on the original line. The
     * fixed line is returned only when exactly one word differed; otherwise null.
     */
    private String compare(String dt, String line0, String esline) {
        String kline = line0.toUpperCase();
        if (kline.equals(esline)) return line0;

        String dropChars = "（）［］《》〈〉＋～’「」";
        for (int i = 0; i < dropChars.length(); ++i) {
            kline = kline.replace(dropChars.substring(i, i+1), "");
        }

        String[][] replaces = {
            {"Á","AACUTE"}, 
            {"Â","ACIRC"},
            {"Ç","CCEDIL"},
            {"É","EACUTE"},
            {"È","EGRAVE"},
            {"Ë","EUML"},
            {"Í","IACUTE"},
            {"Î","ICIRC"},
            {"Ñ","NTILDE"},
            {"Ó","OACUTE"},
            {"Ö","OUML"},
            {"Ô","OCIRC"},
            {"Ú","UACUTE"},
            {"Ü","UUML"},
        };
        for (int i = 0; i < replaces.length; ++i) {
            kline = kline.replace(replaces[i][0], replaces[i][1]);
        }
        
        Matcher m1 = WORD.matcher(kline);
        Matcher m2 = WORD.matcher(esline);

        String fline = null;
        int nFixed = 0;

        // Running out of reference words first ends the run; reference words left after the body's
        // last word are not checked.
        while (m1.find()) {
            if (!m2.find()) {
                System.err.println("ERR: dt=" + dt +"\n\tkline=" + line0 + "\n\teline=" + esline);
                invalidEntry(dt);
                break;
            }
            String w1 = m1.group(1), w2 = m2.group(1);
            if (!w1.equals(w2)) {
                String tline = makeFixedWord(line0, w1, w2);
                if (tline == null) {
                    System.err.println("WARN: dt=" + dt +"\n\tkline=" + line0 + "\n\teline=" + esline);
                    invalidEntry(dt);
                } else if (nFixed == 0) {
                    fline = tline;
                }
                ++nFixed;
            }
        }

        if (nFixed == 1) {
            return fline;
        }
        return null;
    }

    /**
     * Turns a body headword into the reference spelling: upper case, ASCII period and asterisk, no
     * full-width angle or square brackets, and Ï as IUML.
     */
    private String keyForEstraier(String key) {
        String[][] replaces = {
            {"．", "."}, 
            {"《", ""}, 
            {"》", ""}, 
            {"＊", "*"},
            {"Ï", "IUML"},
            {"［", ""},
            {"］", ""},
        };
        
        key = key.toUpperCase();
        for (int i = 0; i < replaces.length; ++i) {
            key = key.replace(replaces[i][0], replaces[i][1]);
        }
        
        return key;
    }

    private int nFixed = 0;

    private String fixedKeyByEs(String key, String eskey) {
        if (key.length() != eskey.length()-1) return key;
        int ndrop = 0;
        int dIdx = -1; // position of missing character in key
        char dChar = 0;
        char c1, c2;
        for (int i  = 0; i < key.length(); ++i) {
            // After the missing vowel, ndrop moves the key index back by one, so later key
            // characters compare against the reference one place further on.
            c1 = key.charAt(i-ndrop);
            c2 = eskey.charAt(i);
            if (c1 == c2) continue;
            // c2 missed in key[]
            switch (c2) {
            case 'E': case 'I': case 'O': case 'U': case 'Y':
                if (dIdx < 0) {
                    dIdx = i;
                    ndrop = 1;
                    dChar = c2;
                    continue;
                }
                break;
            default:
            }
            return key; // several char missed
        }
        if (dIdx >= 0) {
            return key.substring(0, dIdx) + dChar + key.substring(dIdx);
        } else {
            return eskey;
        }
    }

    /**
     * Maps each vowel that fixedKeyByEs may find missing to the text inserted for it in the body.
     */
    private static final HashMap<Character, String> extCharsMap =
            new HashMap<Character, String>();

    static {
        extCharsMap.put('Y', "\u0233");
        extCharsMap.put('I', "\u012b\u02d8");
        extCharsMap.put('E', "\u0113\u02d8");
        extCharsMap.put('O', "\u014d\u02d8");
        extCharsMap.put('U', "\u016b\u02d8");
    }
    
    /**
     * Finds the first index i where key and eskey differ, takes the vowel eskey has there, finds
     * key in the upper-cased word, and inserts the mapped text at that offset plus i. With word
     * "amcus", key "AMCUS" and eskey "AMICUS", i is 2 and the text goes in after "am". Returns
     * null when the lengths don't fit, the vowel has no mapping, or key is not in the word.
     */
    private String makeFixedWord(String word, String key, String eskey) {
        if (key.length() != eskey.length()-1) return null;
        char c1, c2;
        int i;
        for  (i = 0; i < key.length(); ++i) {
            c1 = key.charAt(i);
            c2 = eskey.charAt(i);
            if (c1 == c2) continue;
            break;
        }

        String ex = extCharsMap.get(eskey.charAt(i));
        if (ex == null) return null;

        String dt2 = word.toUpperCase();
        int idx = dt2.indexOf(key);
        if (idx >= 0) {
            int k = idx + i;
            if (k < word.length())
                return word.substring(0, k) + ex + word.substring(k);
            else
                return word.substring(0, k) + ex;
        }
        
        return null;
    }
    
    /**
     * Prints the headword both as given and after UTF8toSJIS and UnescapeChars, then exits with
     * status 1, so the first unexplained mismatch stops the whole run.
     */
    private void invalidEntry(String dt) {
        System.err.println();
        System.err.println("*********************");

        String t = UTF8toSJIS.convert(dt);
        t = UnescapeChars.unescapeCode(t);
        System.err.println("ERROR: headword=" + dt + "\t" + t);
        System.exit(1);
    }

    /**
     * Separator and arrow lines pass through, blank lines are dropped, lines not starting with a
     * space are headwords and the rest are their body lines. A manual fix that changes a line is
     * printed in its place and skips the reference check; otherwise headwords are checked through
     * keyForEstraier and body lines through compare.
     */
    private void loadLaJpBody(String filename) throws Exception {
        InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

        int idx = 0;
        EsEntry entry = null;
        String dt = "";
        FixEntry fixEntry = null;
        
        System.err.print("fixing Latin-Japanese entries ");
        for (String line; (line = br.readLine()) != null; ) {
            if (line.equals("======")) {
                System.out.println(line);
                continue;
            }
            String trline = line.trim();
            if (trline.isEmpty()) continue;
            if (trline.equals("［↑］") || trline.equals("［↓］")) {
                System.out.println(line);
            } else if (line.charAt(0) != ' ') {
                // The fix entry found here also applies to this headword's body lines, until the
                // next headword replaces it.
                fixEntry = fixMap.get(trline);
                boolean bFixed = false;
                if (fixEntry != null) {
                    String trline2 = trline.replace(fixEntry.before, fixEntry.after);
                    if (!trline2.equals(trline)) {
                        System.out.println(trline2);
                        bFixed = true;
                    }
                }
                
                dt = trline;

                // Headwords must come in the same order as the reference entries; idx advances
                // even for manually fixed headwords, so one extra or missing headword misaligns
                // every later pair.
                entry = esEntries.get(idx);
                if (!bFixed) {
                    String key = keyForEstraier(trline);
                    if (!key.equals(entry.dt)) {
                        // fixedKeyByEs returns key unchanged when it cannot repair it, and that
                        // never equals entry.dt, so the run stops there, as it does when the
                        // headword itself cannot be rewritten.
                        String key2 = fixedKeyByEs(key, entry.dt);
                        if (!key2.equals(entry.dt)) {
                            invalidEntry(dt);
                        } else {
                            String fixedDt = makeFixedWord(dt, key, entry.dt);
                            if (fixedDt == null) {
                                invalidEntry(dt);
                            }
                            // Reached only with a non-null fixedDt, since invalidEntry does not
                            // return.
                            dt = fixedDt;
                            ++nFixed;
                        }
                    }
                    System.out.println(dt);
                }
                
                ++idx;
                if (idx % 1000 == 0) System.err.print(".");
            } else {
                boolean bFixed = false;
                if (fixEntry != null) {
                    String line2 = line.replace(fixEntry.before, fixEntry.after);
                    if (!line2.equals(line)) {
                        System.out.println(line2);
                        bFixed = true;
                    }
                }
                
                // One reference line is taken per body line, even when a manual fix printed it,
                // which keeps both lists in step.
                String cmpline = entry.lines.poll();
                
                if (!bFixed) {
                    if (cmpline != null) {
                        String kline = compare(dt, line, cmpline);
                        // The identity test relies on compare returning line itself when nothing
                        // changed, so only real rewrites are counted.
                        if (kline != null && kline != line) {
                            line = kline;
                            ++nFixed;
                        }
                    } else {
                        System.err.println("ERROR: cannot get esBodyLines for " + entry.dt);
                        System.err.println("\t" + line);
                    }

                    System.out.println(line);
                }
            }
        }
        br.close();
        
        System.err.println();
        System.err.println("done. " + idx + " entries. " + nFixed + " fixed.");
    }
    
    /**
     * Arguments are the body, the reference dump and the fix list, but they load in reverse order
     * because the body pass needs the other two.
     */
    public static void main(String[] args) {
        if (args.length >= 3) {
            ZephyrUtil.setUTF8Ouput();
            CheckLaJpBody app = new CheckLaJpBody();
            try {
                app.loadLaJpFix(args[2]);
                app.loadEsbody(args[1]);
                app.loadLaJpBody(args[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.err.println("Usage: java CheckLaJpBody kenkyusya-lajp.txt esloader.txt lajpfix.txt");
        }
    }
}
