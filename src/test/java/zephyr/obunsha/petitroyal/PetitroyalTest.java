/*
 * Builds a working directory with the XSL copied from the source tree, a PDF index and a small
 * SQLite petit.sql, then runs the Petit Royal converters on it. The tests check entry HTML with
 * PDF page references, the setting aside of malformed items, the chain MakeBodyHtml →
 * XalanTransformer → SedBodyHtml, the conjugation tables and the splitting of preface PDF pages
 * into JPEGs.
 */
package zephyr.obunsha.petitroyal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;
import zephyr.util.XalanTransformer;

public class PetitroyalTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Expected start of entry 1, made from the headword "clé, clef" with one 表記 key for each name.
	 */
	private static final String CLE = "<dt id=\"1\"><b>** clé, clef</b></dt><key type=\"表記\">clé</key><key type=\"表記\">clef</key><dd>";

	/** The working directory of MakeBodyHtml: items2html.xsl, pdfindex.txt and a small petit.sql. */
	private File workDir() throws Exception {
		File dir = tmp.getRoot();
		// The path is relative to the test JVM's working directory, so the tests must run from the
		// project root.
		Files.copy(new File("src/main/files/petitroyal/items2html.xsl").toPath(), new File(dir, "items2html.xsl").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// pdfindex.txt maps verbes to pages 10-11 and 12 aller to page 12 under the Appendice
		// section.
		MainRunner.write(dir, "pdfindex.txt", "*appendice-\tAppendice\nConjugaison\n\tverbes\t10-11\n\t12 aller\t12\n");
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "petit.sql"))) {
			try (Statement st = conn.createStatement()) {
				st.execute("create table items (id INTEGER, header TEXT, html TEXT)");
				st.execute("create table conju_items (conju_id TEXT, midasi TEXT, html TEXT)");
			}
			try (PreparedStatement ps = conn.prepareStatement("insert into items values (?, ?, ?)")) {
				item(ps, 1, "clé, clef", 10, "<span class='ykg'>鍵</span> <span class='sny'>→verbes</span> <span class='vbn'>１２</span>");
				// The <b> inside the span is never closed, which makes this item invalid.
				item(ps, 2, "bad", 13, "<span class='ykg'>悪<b></span>");
			}
			try (PreparedStatement ps = conn.prepareStatement("insert into conju_items values (?, ?, ?)")) {
				ps.setString(1, "P5039");
				ps.setString(2, "pouvoir<sup>2</sup>");
				ps.setString(3, "<table id='tbl1'><caption>直説法</caption><tr class=\"title_bar\"><td class=\"title\">現在</td> </tr>"
						+ "<tr class=\"data\"><td>je peux<br>tu peux<br></td> </tr></table>");
				ps.executeUpdate();
			}
		}
		return dir;
	}

	/**
	 * The header span carries the id and the html span carries the rank. Both use single-quoted
	 * attributes, as the expected output keeps them.
	 */
	private static void item(PreparedStatement ps, int id, String mid, int rank, String rest) throws Exception {
		ps.setInt(1, id);
		ps.setString(2, "<td class='midasi' name='top'><span class='mid' id='" + id + "'>" + mid + "</span></td>");
		ps.setString(3, "<tr><td><span class='mid' rank='" + rank + "'>" + mid + "</span>" + rest + "</td></tr>");
		ps.executeUpdate();
	}

	/**
	 * →verbes gains a reference for each of pages 10 and 11, and the fullwidth １２ becomes 12
	 * followed by a reference to page 12. The mid span is emptied, and jpgindex.utf8.html gets an
	 * entry for each page with its section path and image.
	 */
	@Test
	public void makeBodyHtmlWritesEntriesWithPdfReferences() throws Exception {
		File dir = workDir();
		Result r = MainRunner.run(dir, MakeBodyHtml.class, "petit.sql");
		String[] lines = r.out().split("\n");
		assertEquals(CLE + "<tr><td><span class='mid' rank='10'></span><span class='ykg'>鍵</span> <span class='sny'>→verbes</span>"
				+ "　<jpgref id=\"appendice-10\"/>　<jpgref id=\"appendice-11\"/> <span class='vbn'>12 <jpgref id=\"appendice-12\"/></span>"
				+ "</td></tr></dd>", lines[1]);
		String index = MainRunner.read(new File(dir, "jpgindex.utf8.html"));
		assertTrue(index, index.contains("<dt id=\"appendice-12\">appendice-12</dt><dd><p>●Appendice Conjugaison 12 aller</p>\n"
				+ "<p><img src=\"jpg/appendice-12.jpg\"/></p></dd>"));
	}

	/**
	 * The bad item is printed as a placeholder, and its raw header and html go to erritems.txt
	 * after a separator line.
	 */
	@Test
	public void makeBodyHtmlSetsInvalidEntriesAside() throws Exception {
		File dir = workDir();
		Result r = MainRunner.run(dir, MakeBodyHtml.class, "petit.sql");
		assertEquals("<dt id=\"2\">bad</dt><dd><tr><td>*** invalid item text ***</td></tr></dd>", r.out().split("\n")[2]);
		String err = MainRunner.read(new File(dir, "erritems.txt"));
		assertEquals("===========================\nbad\n<tr><td><span class='mid' rank='13'>bad</span><span class='ykg'>悪<b></span></td></tr>\n", err);
	}

	/**
	 * MakeBodyHtml's output is saved as body.xml, transformed by the XSL, and the transformed
	 * bytes become SedBodyHtml's standard input. The split keeps only the text before entry 2. 条件
	 * becomes the type of the extra key made from 鍵.
	 */
	@Test
	public void makeBodyHtmlThroughItems2htmlToSedBodyHtml() throws Exception {
		File dir = workDir();
		Files.write(new File(dir, "body.xml").toPath(), MainRunner.run(dir, MakeBodyHtml.class, "petit.sql").out);
		Result xsl = MainRunner.run(dir, XalanTransformer.class, "items2html.xsl", "body.xml");
		Result r = MainRunner.run(dir, xsl.out, java.util.List.of(), SedBodyHtml.class, "条件");
		assertEquals("<html><body>\n<dt id=\"1\"><b>** clé, clef</b></dt><key type=\"表記\">clé</key><key type=\"表記\">clef</key>"
				+ "<key type=\"条件\" title=\"鍵 - clé, clef\">鍵</key><dd><p><mid rank=\"10\"/>鍵 <sny>→verbes</sny>"
				+ "　<jpgref id=\"appendice-10\"/>　<jpgref id=\"appendice-11\"/> <vbn>12 <jpgref id=\"appendice-12\"/></vbn></p></dd>",
				r.out().split("\n\\s*<dt id=\"2\"")[0]);
	}

	/**
	 * The caption becomes a == 直説法 == heading and the title row a -- 現在 -- line, and the
	 * <br>-separated forms are joined with " / ".
	 */
	@Test
	public void makeConjuHtmlWritesConjugationTables() throws Exception {
		Result r = MainRunner.run(workDir(), MakeConjuHtml.class, "petit.sql");
		assertEquals("<html><body>\n<dt id=\"P5039\">pouvoir<sup>1</sup> #</dt><dd><p> </p><indent val=\"1\"><p><b>== 直説法 ==</b></p>"
				+ "<indent val=\"1\"><p>-- 現在 --</p><indent val=\"2\"><p>je peux / tu peux</p></dd>\n</body></html>\n", r.out());
	}

	/**
	 * Each of the four 200 by 100 point pages has two filled rectangles, one in each half. The
	 * expected names are two preface images and four usage images. usage-1.jpg must be 59 pixels
	 * wide, give or take 2.
	 */
	@Test
	public void prefacePdf2JpegSplitsPagesTwoAndThree() throws Exception {
		File pdf = new File(tmp.getRoot(), "preface.pdf");
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < 4; i++) {
				PDPage page = new PDPage(new PDRectangle(200, 100));
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.addRect(20, 20, 40, 60);
					cs.addRect(140, 20, 40, 60);
					cs.fill();
				}
			}
			doc.save(pdf);
		}
		Result r = MainRunner.run(tmp.getRoot(), PrefacePDF2Jpeg.class, "preface.pdf", "out", "72", "1", "preface-");
		assertEquals(r.err, 0, r.exit);
		String[] names = new File(tmp.getRoot(), "out").list();
		Arrays.sort(names);
		assertEquals("[preface-1.jpg, preface-2.jpg, usage-1.jpg, usage-2.jpg, usage-3.jpg, usage-4.jpg]", Arrays.toString(names));
		BufferedImage half = ImageIO.read(new File(tmp.getRoot(), "out/usage-1.jpg"));
		// The third argument of assertEquals is the allowed difference.
		assertEquals(59, half.getWidth(), 2);
	}
}
