/*
 * Adds search keys to dictionary entry lines by overriding AppendLatinKeys.parse: it unescapes a
 * line, strips bold markup, splits headword from definition with the inherited DT_DD pattern and
 * splices the generated keys in ahead of the entry's <dd>.
 */
package zephyr.sanshusha.accessdejp;

import java.util.regex.Matcher;

import zephyr.util.AppendLatinKeys;
import zephyr.util.UnescapeChars;
import zephyr.util.ZephyrUtil;

public class AppendDeKeys extends AppendLatinKeys {

	@Override
    protected String parse(String line, String type) {
	    line = UnescapeChars.unescape(line);
	    String line2 = line.replaceAll("<b>[0-9I]+</b>", "").replace("<b>", "").replace("</b>", "");
	    Matcher m = DT_DD.matcher(line2);
	    if (!m.find()) return line;
	    String dt = m.group(1);
	    // Tags are dropped so that only the text's words become keys.
	    String dd = m.group(3).replaceAll("<[^>]+>", " ");
	    String keys = makeKeys(dt, dd, WORD, type);
	    int idx = line.indexOf("<dd>");
	    // The keys go into the unescaped line, which keeps its bold markup, and not into the
	    // cleaned copy.
	    return line.substring(0, idx) + keys + line.substring(idx);
    }

    public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("Usage: java AppendDeKeys body-dejp.html [表記|条件]");
			return;
		}
		ZephyrUtil.setUTF8Ouput();
		AppendDeKeys app = new AppendDeKeys();
		try {
			app.appendKeys(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
