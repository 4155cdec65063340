/*
 * Turns a Windows-31J HTML dump into a simpler HTML page on standard output. `parse` reads line by
 * line and drops the regions between page headers or footers and the next headword. It rewrites
 * each kept line through `normalize`, printing headwords as `<dt>` lines and everything else in
 * `<p>`. `normalize` strips wrapper tags, swaps icon images for bracketed labels and simplifies
 * ruby, then `gaijiFix` replaces known gaiji placeholders and ends the process on any other.
 */
package zephyr.kenkyusha.jpcollo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.UTF8toSJIS;

public class MakeBodyHtml {
    
    private String normalize(String line) {
        line = line.replace("<p class=\"moji-down\">", "");
        line = line.replace("</p>", "");
        line = line.replace("<br>", "");
        // Unwraps anchors, keeping only the link text.
        line = line.replaceAll("<a.+?>(.*?)</a>", "$1");
        line = line.replaceAll("<img src=\"1.png\".*?>", "【例文】");
        line = line.replaceAll("<img src=\"2.png\".*?>", "【合成語】");
        line = line.replaceAll("<img src=\"3.png\".*?>", "【慣用句】");
        line = line.replaceAll("<img src=\"4.png\".*?>", "【語義】");
        line = line.replaceAll("<img src=\"5.png\".*?>", "【名詞】");
        line = line.replaceAll("<img .*?>", "");
        line = line.replaceAll("<div class=\"midashi\">(.+?)</div>", "<dt>$1</dt>");
        line = line.replaceAll("<div.+?style=\"margin-left:2.000000em;\">", "　");
        line = line.replaceAll("<div.+?>", "");
        line = line.replace("</div>", "");
        line = line.replaceAll("<span class=\"hankaku\">(.*?)</span>", "$1");
        line = line.replace("<ruby class=\"ruby7\">", "<ruby>");
        line = line.replace("<rb class=\"rb7\">", "<rb>");
        line = line.replace("<rt class=\"rt7\">", "<rt>");
        line = line.replaceAll("<rp .+?>.+?</rp>", "");
        line = UTF8toSJIS.hex2uni(line);
        line = gaijiFix(line);
        return line;
    }

    // <span style="display:none;">☆☆☆外字：b135</span>
    private static final Pattern GAIJI = Pattern.compile("<span style=\"display:none;\">☆☆☆外字：(.+?)</span>");
    /**
     * Copies the text between matches and substitutes each known code, e.g. "x<span
     * style=\"display:none;\">☆☆☆外字：b136</span>y" becomes "x<b>(22)</b>y".
     */
    private String gaijiFix(String line) {
        final StringBuffer sb = new StringBuffer(line.length());
        final Matcher m = GAIJI.matcher(line);
        int idx = 0;
        while (m.find()) {
            if (idx<m.start()) sb.append(line.substring(idx, m.start()));
            switch (m.group(1)) {
            case "b135":
                sb.append("<b>(21)</b>");
                break;
            case "b136":
                sb.append("<b>(22)</b>");
                break;
            case "b137":
                sb.append("<b>(23)</b>");
                break;
            case "b138":
                sb.append("<b>(24)</b>");
                break;
            default:
                // An unlisted code prints the whole span and exits with status 1, so every code in
                // the input must appear in this switch.
                System.err.println(m.group());
                System.exit(1);
            }
            idx = m.end();
        }
        if (idx<line.length()) sb.append(line.substring(idx));
        return sb.toString();
    }

    private void parse(String filename) throws Exception {
        final InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
        String line;

        // Set by a line starting with `<html>` or `</body>`; lines are then dropped until one
        // begins with a midashi div.
        boolean bSkip = false;
        System.out.println("<html><body>");
        while ((line=br.readLine())!=null) {
            line = line.trim();
            if (line.isEmpty() || line.equals("<br>")) continue;
            if (line.startsWith("<html>") || line.startsWith("</body>")) {
                bSkip = true;
                continue;
            }
            if (bSkip) {
                if (!line.startsWith("<div class=\"midashi\">")) continue;
                bSkip = false;
            }
            line = normalize(line);
            // Lines that normalize to nothing, such as lone wrapper tags, produce no output.
            if (line.isEmpty()) continue;
            if (line.startsWith("<dt>")) {
                System.out.println(line);
            } else {
                System.out.println("<p>" + line + "</p>");
            }
        }
        System.out.println("</body></html>");
        br.close();
    }
    
    public static void main(String[] args) throws Exception {
        // Reads body.txt from the working directory when no argument is given.
        final String filename = (args.length>0)? args[0]: "body.txt";
        final MakeBodyHtml app = new MakeBodyHtml();
        app.parse(filename);
    }

}
