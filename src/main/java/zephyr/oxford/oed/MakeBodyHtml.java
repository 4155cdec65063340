/*
 * Converts the numbered dump files oed-N.txt into one HTML definition list printed to standard
 * output, with one dt/dd pair for each entry of at least three lines between ENTRY_DELIM lines.
 * main loads the suffix words from postfix.txt first, because divideTitleLine consults them while
 * loadTxt streams each file and hands every finished entry to outLines. File names, short-entry
 * warnings and the final count go to standard error.
 */
package zephyr.oxford.oed;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;

import zephyr.util.ZephyrUtil;

public class MakeBodyHtml
{

    static final String ENTRY_DELIM = "======";

    private void fixLines(LinkedList<String> lines)
    {
        String l0 = lines.get(0);
        if (l0.startsWith("Draft entry ") || l0.startsWith("Additions ")) {
            String l2 = lines.get(2);
            lines.set(0, l2);
            lines.set(2, l0);
        }
    }

    private final HashSet<String> ignorePosts = new HashSet<String>();

    private void loadPostfixTxt() throws Exception
    {
        java.io.InputStream in = new java.io.FileInputStream(new File(
                "postfix.txt"));
        java.io.BufferedReader br = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = br.readLine()) != null) {
            if (line.startsWith("\t"))
                continue;
            if (line.startsWith("#"))
                continue;
            ignorePosts.add(line);
        }
        br.close();
    }

    /**
     * Fills titles[0] with the headword and titles[1] with the rest, keeping its leading
     * separator, or sets titles[1] to null when the line is not split. For example "field, n."
     * gives "field" and ", n.", and "fieldage rare." gives "fieldage" and " rare." only if "rare."
     * is a line of postfix.txt.
     */
    private void divideTitleLine(String line, String[] titles)
    {
        int idx = line.indexOf(", ");
        if (idx > 0) {
            titles[0] = line.substring(0, idx);
            titles[1] = line.substring(idx);
            return;
        }

        idx = line.lastIndexOf(' ');
        if (idx < 0) {
            titles[0] = line;
            titles[1] = null;
            return;
        }

        String post = line.substring(idx + 1);
        if (ignorePosts.contains(post)) {
            titles[0] = line.substring(0, idx);
            titles[1] = line.substring(idx);
        } else {
            titles[0] = line;
            titles[1] = null;
        }
    }

    private int nEntry = 0;

    private void outLines(LinkedList<String> lines)
    {
        if (lines.size() < 3) {
            System.err.println("lines.size()=" + lines.size());
            return;
        }
        fixLines(lines);

        String[] titles = new String[2];
        String line0 = lines.get(0);
        divideTitleLine(line0, titles);

        // A split title keeps the full line in the title attribute, shows only the headword, and
        // italicises the suffix at the start of dd.
        if (titles[1] != null) {
            System.out.print("<dt title=\"");
            System.out.print(line0);
            System.out.print("\">");
            System.out.print(titles[0]);
            System.out.print("</dt>");
            System.out.print("<dd>");
            System.out.print("<i>");
            System.out.print(titles[1]);
            System.out.println("</i>");
        } else {
            System.out.print("<dt>");
            System.out.print(line0);
            System.out.print("</dt>");
            System.out.print("<dd>");
            System.out.println("<br>");
        }

        for (int i = 1; i < lines.size(); i++) {
            String l = lines.get(i);
            l = l.trim();
            if (l.isEmpty()) {
                if (i > 1) {
                    System.out.println("<br><br>");
                }
                continue;
            }
            System.out.println("<p>" + l + "</p>");
        }

        System.out.println("</dd>");
        nEntry++;
    }

    private void loadTxt(File file) throws Exception
    {
        System.err.println(file.getName());
        java.io.InputStream in = new java.io.FileInputStream(file);
        java.io.BufferedReader br = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, "UTF-8"));

        LinkedList<String> lines = new LinkedList<String>();
        String line;
        while ((line = br.readLine()) != null) {
            line = line.replace("\uFEFF", ""); // U+FEFF BOM
            if (line.equals(ENTRY_DELIM)) {
                outLines(lines);
                lines.clear();
                continue;
            }
            String[] ss = line.split("\r\r");
            // Each stored line is marked up in two steps: first a number or range after a run of
            // no-break spaces is bolded, then a leading run of section marks.
            for (String l : ss) {
                // numbered lines
                l = l.replaceAll("(\\xa0+)([ac\\? ]*[\\xa0\\u2006]*[0-9\\-\u2013]+)",
                        "$1<b>$2</b>");
                // Bolds an opening run of marks, each a letter, a Roman numeral or up to three
                // digits followed by ". ", with an optional dagger or pilcrow first; "1. a. text"
                // becomes "<b>1. a. </b>text".
                l = l.replaceFirst("^([\u2020\u00B6]?(([A-Za-z]|[IVX]+|[0-9]{1,3})\\. )+)",
                        "<b>$1</b>");
                lines.add(l);
            }
        }
        br.close();
        if (!lines.isEmpty()) {
            outLines(lines);
        }
    }

    private void loadDir(String[] args) throws Exception
    {
        String dirname = (args.length > 0 ? args[0] : "data");
        File dir = new File(dirname);

        System.out.println("<html><body>");

        // Reads oed-0.txt upward and stops at the first missing number, so a gap hides every later
        // file.
        for (int i = 0; i < 100; i++) {
            File f = new File(dir, "oed-" + i + ".txt");
            if (!f.exists())
                break;
            loadTxt(f);
        }

        System.out.println("</body></html>");
        System.err.println(nEntry + " entries");
    }

    public static void main(String[] args)
    {
        ZephyrUtil.setUTF8Ouput();
        MakeBodyHtml app = new MakeBodyHtml();
        try {
            app.loadPostfixTxt();
            app.loadDir(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
