/*
 * Checks that MakeBodyHtml turns a page of div and span markup in body.txt into dictionary HTML on
 * standard output.
 */
package zephyr.kenkyusha.jpcollo;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class JpcolloTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The header div is dropped and midashi becomes the headword. The indented div becomes a 【例文】
	 * line with the img and a tags removed. The hidden gaiji span becomes a bold (21) before 一,
	 * the character of &#x4e00;.
	 */
	@Test
	public void makeBodyHtmlTurnsPagesIntoEntries() throws Exception {
		MainRunner.write(tmp.getRoot(), "body.txt", "<html><head></head><body>\n"
				+ "<div class=\"header\">skipped</div>\n"
				+ "<div class=\"midashi\">あい【愛】</div>\n"
				+ "<div class=\"x\" style=\"margin-left:2.000000em;\"><img src=\"1.png\">愛を<a href=\"x\">告白</a>する</div>\n"
				+ "<span style=\"display:none;\">☆☆☆外字：b135</span>&#x4e00;\n"
				+ "</body></html>\n", MainRunner.SJIS);
		Result r = MainRunner.run(tmp.getRoot(), MakeBodyHtml.class);
		assertEquals("<html><body>\n<dt>あい【愛】</dt>\n<p>　【例文】愛を告白する</p>\n<p><b>(21)</b>一</p>\n</body></html>\n", r.out());
	}
}
