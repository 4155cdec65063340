/*
 * Rebuilds entry bodies from the oed-N.txt files and prints them as one HTML definition list,
 * sorted by headword with MakeLemmaList.LemmaComp. loadFile gathers an entry's lines and headword,
 * addEntry turns them into paragraph HTML with bolded section marks and numbers, and output writes
 * each dt/dd pair once all directories are read.
 */
package zephyr.oxford.oed;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MakeSortedBody
{

    /**
     * Maps the raw headword line to its rendered body; keys that LemmaComp ranks equal share one
     * slot.
     */
    private final TreeMap<String,String> entryMap = new TreeMap<String,String>(
            new MakeLemmaList.LemmaComp());

    // leading section mark: either two marks "X. Y." followed by a run
    // ending in "X.Y" (groups 4-6), or a single dotted token (group 7)
    private static final Pattern SECTION = Pattern.compile("^(\u2020?)((" +
            "([a-zA-Z0-9]+)\\. " + "([a-zA-Z0-9]+)\\.(" +
            "[a-zA-Z0-9\\.]*?" + "\\4\\.\\5" +
            ")" + ")|([a-zA-Z0-9\\.]+))");

    /**
     * Rewrites only a section mark at the start of the line. With two marks, "A. 1.A.1 rest"
     * becomes "<b>A.1</b> rest". With one dotted token, the first segment and its dot are dropped
     * and the rest is bolded up to a repeat of that segment, so "3.I.3 text" becomes "<b>I.3</b>
     * text". A token without a dot, or without such a repeat, is left as it was.
     */
    private String fixSection(String line)
    {
        Matcher m = SECTION.matcher(line);
        if (m.find()) {
            String head = m.group(7);
            if (head != null) {
                if (!head.contains("."))
                    return line;
                head = head.replaceFirst("([a-zA-Z0-9]+)\\.([a-zA-Z0-9\\.]*?\\1)", "<b>$2</b>");
                return m.group(1) + head + line.substring(m.end());
            }
            return m.group(1) + "<b>" + m.group(6) + "</b>" + line.substring(m.end());
        }
        return line;
    }

    /**
     * Skips every line equal to the headword, trims the rest, and folds each run of blank lines
     * into one "<br><br>", dropping blanks before the first paragraph; banner lines stay as
     * ordinary paragraphs.
     */
    private void addEntry(String dt, LinkedList<String> lines) {

        StringBuilder sb = new StringBuilder();
        boolean blank = false;
        for (String line : lines) {
            if (line.equals(dt)) continue;
            String l = line.trim();
            if (l.isEmpty()) {
                if (sb.length() > 0 && !blank) {
                    sb.append("<br><br>\n");
                    blank = true;
                }
                continue;
            }
            // fixSection runs before the number bolding, which, unlike the one in MakeBodyHtml,
            // accepts no en dash or question mark.
            l = fixSection(l);
            // numbered lines
            l = l.replaceAll("(\\xa0+)([ac \\xa0\\u2006]*[0-9\\-]+)", "$1<b>$2</b>");
            sb.append("<p>" + l +"</p>\n");
            blank = false;
        }
        entryMap.put(dt, sb.toString());
    }

    private void loadFile(File file) throws Exception {
        java.io.InputStream in = new java.io.FileInputStream(file);
        java.io.BufferedReader br = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, "UTF-8"));

        String line;
        boolean found = false;
        String dt = null;
        LinkedList<String> lines = new LinkedList<String>();
        while ((line = br.readLine()) != null) {
            if (line.equals(MakeBodyHtml.ENTRY_DELIM)) {
                // The first body seen for a key wins across all files and directories. An entry
                // without a headword is not stored.
                if (found && !entryMap.containsKey(dt))
                    addEntry(dt, lines);
                found = false;
                lines.clear();
                continue;
            }
            // Banner and blank lines are kept as well, so addEntry sees the whole entry.
            lines.add(line); // for addEntry
            if (found)
                continue;
            if (line.startsWith("Draft entry "))
                continue;
            if (line.startsWith("Additions "))
                continue;
            if (line.isEmpty())
                continue;
            found = true;
            dt = line;
        }
        br.close();
        // The last entry in a file has no closing delimiter, so it is added here.
        if (found && !entryMap.containsKey(dt))
            addEntry(dt, lines);
    }

    private void loadDir(String dirname) throws Exception {
        System.err.println("check " + dirname);
        File dir = new File(dirname);

        for (int i = 0; i < 50; i++) {
            File f = new File(dir, "oed-" + i + ".txt");
            if (!f.exists()) continue;
            loadFile(f);
        }
    }

    private void output()
    {
        System.err.println(entryMap.size() + " entries");
        System.out.println("<html><body>");

        Iterator<Map.Entry<String,String>> it = entryMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,String> e = it.next();
            System.out.print("<dt>");
            System.out.print(e.getKey());
            System.out.println("</dt><dd>");
            System.out.print(e.getValue());
            System.out.println("</dd>");
        }

        System.out.println("</body></html>");
    }

    public static void main(String[] args) throws Exception
    {
        MakeSortedBody app = new MakeSortedBody();
        if (args.length == 0) {
            File dir = new File("data");
            // With no argument, each name under data is read as a directory in the order dir.list
            // returns them, and that order decides which duplicate body is kept.
            for (String name : dir.list()) {
                app.loadDir("data/" + name);
            }
        } else {
            app.loadDir(args[0]);
        }
        app.output();
    }

}
