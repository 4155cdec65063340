/*
 * Tests the Daikanwa tools, each run by MainRunner against files in a temporary folder. The path
 * runs from fetching SVG glyphs through a local GlyphServer acting as HTTP proxy, to rasterising
 * them with SVG2BMP, drawing characters from a font, checking font coverage, and indexing rendered
 * PDF pages. The last test builds the full dictionary with MakeDKWHtml from small versions of each
 * input table.
 */
package zephyr.taishukan.daikanwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import glyphwiki.GlyphServer;
import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class DaikanwaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A 200x200 SVG with a black top half, so pixel colours show how the glyph was scaled.
	 */
	private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" width=\"200\" height=\"200\" "
			+ "viewBox=\"0 0 200 200\"><rect x=\"0\" y=\"0\" width=\"200\" height=\"100\" fill=\"black\"/></svg>\n";

	@Test
	public void getSvgFetchesGlyphsThroughTheServer() throws Exception {
		File glyphs = tmp.newFolder("glyphs");
		MainRunner.write(glyphs, "dkw-01234.svg", SVG);
		// The file lists two IDs, but only D01234.0 has a glyph file on the server.
		MainRunner.write(tmp.getRoot(), "ids.txt", "# ids\nD01234.0 DR001\nD05678.0 DR001\n");
		HttpServer server = GlyphServer.start(0, glyphs);
		try {
			// The port is read back from the running server, because the tool is pointed at it
			// through proxy properties.
			int port = server.getAddress().getPort();
			Result r = MainRunner.run(tmp.getRoot(), null, List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port),
					GetSVG.class, "ids.txt", "svg");
			// The missing glyph shows up only as a FileNotFoundException on stderr; the found ID
			// is still printed.
			assertEquals("D01234.0\n", r.out());
			assertTrue(r.err, r.err.contains("FileNotFoundException"));
		} finally {
			// The server is stopped in finally, so it does not outlive a failed assertion.
			server.stop(0);
		}
		assertEquals(SVG, MainRunner.read(new File(tmp.getRoot(), "svg/D01234.0.svg")));
		assertFalse(new File(tmp.getRoot(), "svg/D05678.0.svg").exists());
	}

	@Test
	public void svg2BmpWritesOneBitSquares() throws Exception {
		MainRunner.write(tmp.newFolder("svg"), "D01234.0.svg", SVG);
		Result r = MainRunner.run(tmp.getRoot(), SVG2BMP.class, "svg", "s", "40");
		assertEquals(r.err, 0, r.exit);
		BufferedImage bmp = ImageIO.read(new File(tmp.getRoot(), "s/D01234.0.bmp"));
		assertEquals(40, bmp.getWidth());
		assertEquals(1, bmp.getColorModel().getPixelSize());
		// Scaling 200 to 40 is a factor of 1/5, so row 5 lies in the black top half and row 35 in
		// the white bottom half.
		assertEquals(0xff000000, bmp.getRGB(20, 5));
		assertEquals(0xffffffff, bmp.getRGB(20, 35));
	}

	@Test
	public void makeCharImagesDrawsTheCharactersOfDkw2ucs() throws Exception {
		MainRunner.write(tmp.getRoot(), "dkw2ucs.txt", "D00001.0 DR001 DS00 DP00001 U+04E00\n");
		// The output file is named after the code point, without U+; the width may differ from 40
		// by up to 2.
		Result r = MainRunner.run(tmp.getRoot(), MakeCharImages.class, "IPA明朝", "40", "i");
		assertEquals(r.err, 0, r.exit);
		assertEquals("[04E00.bmp]", Arrays.toString(new File(tmp.getRoot(), "i").list()));
		BufferedImage bmp = ImageIO.read(new File(tmp.getRoot(), "i/04E00.bmp"));
		assertEquals(40, bmp.getWidth(), 2);
	}

	@Test
	public void fontCheckListsDrawableCharacters() throws Exception {
		Result r = MainRunner.run(tmp.getRoot(), FontCheck.class);
		// The test expects a heading line with the font name, then a row for 20000 with one O per
		// character, sixteen in all.
		assertTrue(r.out(), r.out().contains("花園明朝B Regular\n20000 O O O O O O O O O O O O O O O O\n"));
	}

	@Test
	public void pageIndexReadsTheTenthPageAsPageTen() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < 10; i++) {
				doc.addPage(new PDPage(new PDRectangle(72, 72)));
			}
			doc.save(new File(tmp.getRoot(), "vol1.pdf"));
		}
		// Renders all ten 72 pt square pages to separate bitmaps under p/1.
		Result r = MainRunner.run(tmp.getRoot(), PDF2BMPPage.class, "vol1.pdf", "p/1", "0", "9", "20");
		assertEquals(r.err, 0, r.exit);
		r = MainRunner.run(tmp.getRoot(), MakeBMPPageIndex.class, "p", "1", "1");
		assertEquals(r.err, 0, r.exit);
		String[] lines = r.out().split("\n");
		assertEquals(13, lines.length);
		// Page numbers are zero-padded to four digits, so page 10 maps to 0010.bmp, not 0001
		// followed by a 0.
		assertEquals("<dt noindex=\"1\">1.1 (=1)</dt><key>1.1</key><key>1</key><dd><p><img src=\"p/1/0001.bmp\"/></p></dd>", lines[2]);
		assertEquals("<dt noindex=\"1\">1.10 (=10)</dt><key>1.10</key><key>10</key><dd><p><img src=\"p/1/0010.bmp\"/></p></dd>", lines[11]);
	}

	@Test
	public void makeDkwHtmlIndexesReadingsWithKanji() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "dkw2ucs.txt", "D00001.0 DR001 DS00 DP00001 U+04E00\nD00002.0 DR001 DS01 DP00001 U+04E01\n"
				+ "D00003.0 DR001 DS01 DP00002 U+20000\nD01450.0 DR001 DS01 DP01090 U+4E02\n");
		MainRunner.write(dir, "bushukana.txt", "1\t一\tいち\n");
		MainRunner.write(dir, "ucs-strokes.txt", "U+4E00\t1\nU+4E01\t2\n");
		MainRunner.write(dir, "soukaku.txt", "D00001.0\t1\nD00002.0\t2\n");
		MainRunner.write(dir, "jikun-sakuin.txt", "＠p1\nひと\n1\n｜明々（あかあか）\n2\n");
		MainRunner.write(dir, "dash-pages.txt", "");
		MainRunner.write(dir, "dkw-words.txt", "DW00001.0.1.0 DP00001 一日\nDW00002.0.1.0 DP00001 丁寧\nDW01450.0.1.0 DP01090 丂然\n");
		// An empty 20000.bmp is enough to make U+20000 render as an img; characters with no file
		// get [画像なし] text.
		MainRunner.write(dir, "i/20000.bmp", "");
		Result r = MainRunner.run(dir, MakeDKWHtml.class);
		assertEquals(r.err, 0, r.exit);
		String out = r.out();
		// The stroke count (2画) comes from ucs-strokes.txt.
		assertTrue(out, out.contains("<dt id=\"D00002.0\">2</dt><key>U+04E01</key><key>丁</key><key>1.1</key><dd>"
				+ "<p>【<b>[画像なし](丁)</b>】 U+04E01(2画)</p>"));
		assertTrue(out, out.contains("<dt id=\"D01450.0\">1450</dt><key>U+04E02</key><key>2.8</key><dd>"));
		// The word 丁寧 from dkw-words.txt is listed under volume 1, page 1, and is also given as a
		// key.
		assertTrue(out, out.contains("<p>字訓：明々<sub>（あかあか）</sub></p><p>http://glyphwiki.org/wiki/u4e01</p>"
				+ "<p><b>[1巻、1頁]</b> 　丁寧<key>丁寧</key></p></dd>\n"));
		assertTrue(out, out.contains("<dd><p>【<b><img src=\"i/20000.bmp\"/></b>】 U+20000</p>"));
		// The reading index at the end links each reading to the entries whose numbers follow it
		// in jikun-sakuin.txt: 1 to D00001.0, 2 to D00002.0.
		assertTrue(out, out.endsWith("<h1>字訓索引</h1>\n"
				+ "<dt noindex=\"1\" title=\"ひと 1\">ひと</dt><key type=\"かな\">ひと</key><dd>1<p><nobr><a href=\"#D00001.0\">→[画像なし](一)</a></nobr></p></dd>\n"
				+ "<dt noindex=\"1\" title=\"明々<sub>（あかあか）</sub> 1\">明々<sub>（あかあか）</sub></dt><key type=\"かな\">明々</key><key type=\"かな\">あかあか</key>"
				+ "<dd>1<p><nobr><a href=\"#D00002.0\">→[画像なし](丁)</a></nobr></p></dd>\n</body></html>\n"));
	}
}
