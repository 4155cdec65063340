/*
 * Reads every row of the SQLite table conju_items and prints one HTML dictionary entry per row to
 * standard output, wrapped in a single html/body pair. loadConju runs the query and writes each
 * entry's dt/dd shell. conjuHtml finds each captioned table in the row's stored HTML and emits its
 * caption as a bold heading. conjuBodies pairs each title cell with the data cell at the same
 * position and emits the pair as indented paragraphs.
 */
package zephyr.obunsha.petitroyal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class MakeConjuHtml {
	private static final String	CONJU_BODY_REGEXP	= "<tr class=\"title_bar\">((<td class=\"title\">[^<]+</td> )+)</tr><tr class=\"data\">((<td>.*?</td> )+?)</tr>";
	// gruop 1, group 3

	private static final String	CONJU_TABLES_REGEXP		= "<table id='tbl?[1-5]'><caption>([^<]+)</caption>((<tr class=\"title_bar\">((<td class=\"title\">[^<]+</td> )+)</tr><tr class=\"data\">((<td>.*?</td> )+?)</tr>)+)";
	// group 1 = caption, group 2 = table body

	private static final String	CONJU_TITLE_REGEXP	= "<td class=\"title\">([^<]+)</td>";

	/**
	 * The match is reluctant, so each match ends at the first following </td>; "<td>a</td>
	 * <td>b</td> " yields "a" and then "b".
	 */
	private static final String	CONJU_DATA_REGEXP	= "<td>(.*?)</td>";

	private static final Pattern CONJU_TABLES = Pattern.compile(CONJU_TABLES_REGEXP);
	private static final Pattern CONJU_BODY = Pattern.compile(CONJU_BODY_REGEXP);
	private static final Pattern CONJU_TITLE = Pattern.compile(CONJU_TITLE_REGEXP);
	private static final Pattern CONJU_DATA = Pattern.compile(CONJU_DATA_REGEXP);

	/**
	 * Returns group 1 of every non-overlapping match, in input order, or an empty array when
	 * nothing matches.
	 */
	private String[] getTexts(String txt, Pattern pat) {
		LinkedList<String> list = new LinkedList<String>();
		Matcher m = pat.matcher(txt);
		while (m.find()) {
			list.add(m.group(1));
		}
		return list.toArray(new String[0]);
	}

	private void conjuBodies(StringBuffer sb, String bodies) {
		Matcher m = CONJU_BODY.matcher(bodies);
		while (m.find()) {
			String[] titles = getTexts(m.group(1), CONJU_TITLE);
			String[] data = getTexts(m.group(3), CONJU_DATA);
			// titles[i] is paired with data[i], so the counts must be equal; on a mismatch the
			// offending block is printed and the process exits with status 1.
			if (titles.length != data.length) {
				System.err.println("titles.lenght=" + titles.length + ", data.length=" + data.length);
				System.err.println(bodies);
				System.exit(1);
			}

			for (int i = 0; i < titles.length; i++) {
				sb.append("<indent val=\"1\"><p>-- ");
				sb.append(titles[i]);
				sb.append(" --</p><indent val=\"2\"><p>");
				String d;
				// A trailing "<br>" is cut first so it does not become a dangling separator; "je
				// suis<br>tu es<br>" ends up as "je suis / tu es".
				if (data[i].endsWith("<br>")) {
					d = data[i].substring(0, data[i].length() - 4);
				} else {
					d = data[i];
				}
				d = d.replace("<br>", " / ");
				sb.append(d);
				sb.append("</p>");
			}
		}
	}

	private String conjuHtml(String html) {
		StringBuffer sb = new StringBuffer();
		Matcher m = CONJU_TABLES.matcher(html);
		// The leading empty paragraph is written even when no table matches.
		sb.append("<p> </p>");
		while (m.find()) {
			sb.append("<indent val=\"1\"><p><b>== ");
			sb.append(m.group(1));
			sb.append(" ==</b></p>");

			conjuBodies(sb, m.group(2));
		}
		return sb.toString();
	}

	public void loadConju(String dbName) throws Exception {
		Class.forName("org.sqlite.JDBC");
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbName);

		Statement stat = conn.createStatement();
		ResultSet rs = stat.executeQuery("select conju_id,midasi,html from conju_items;");
		System.out.println("<html><body>");
		int nEntry = 0;
		while (rs.next()) {
			String conju_id = rs.getString("conju_id");
			// A headword written as pouvoir<sup>2</sup> is output as pouvoir<sup>1</sup>; other
			// headwords pass through unchanged.
			String midashi = rs.getString("midasi").replace("pouvoir<sup>2</sup>", "pouvoir<sup>1</sup>");
			String html = rs.getString("html");

			System.out.print("<dt id=\"");
			System.out.print(conju_id);

			System.out.print("\">");
			System.out.print(midashi);

			System.out.print(" #</dt><dd>");

			System.out.print(conjuHtml(html));
			System.out.println("</dd>");

			++nEntry;
			// A progress dot goes to standard error after every 1000 entries, so standard output
			// holds only HTML.
			if ((nEntry % 1000) == 0) {
				System.err.print(".");
			}
		}
		System.out.println("</body></html>");
		rs.close();
		conn.close();
		System.err.println();
		System.err.println("done. " + nEntry + " entries");
	}

	public static void main(String[] args) {
		// With no argument, the database file petit.sql in the working directory is used.
		String dbName = (args.length == 0) ? "petit.sql" : args[0];

		MakeBodyHtml.checkDBFile(dbName);
		MakeConjuHtml app = new MakeConjuHtml();
		try {
			ZephyrUtil.setUTF8Ouput();

			app.loadConju(dbName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
