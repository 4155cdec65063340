/*
 * Tests the shared command-line tools in zephyr.util, each run as a separate program through
 * MainRunner in a temporary folder. They cover Latin and Japanese key appending, UTF-8 to
 * Windows-31J conversion with references for characters it cannot hold, XSLT transformation, image
 * scaling and conversion, and PDF rasterising with trimming, one-bit output and page splitting.
 * The PDFs and images are built in code, so exact sizes and pixel colours can be asserted.
 */
package zephyr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class UtilCommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void appendLatinKeysAddsWordKeysBeforeDd() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "in.html", "<dt id=\"1\">amo</dt><dd><p>amare, amavi <b>amor</b> &#x101;mo</p></dd>\n");
		Result r = MainRunner.run(dir, AppendLatinKeys.class, "in.html", "表記");
		// The bold word comes first, with a title prefixed by "* "; the other words follow.
		// Neither the headword amo nor the reference-decoded āmo becomes a key.
		assertEquals("<dt id=\"1\">amo</dt>"
				+ "<key type=\"表記\" title=\"* amor - amo\">amor</key>"
				+ "<key type=\"表記\" title=\"amare - amo\">amare</key>"
				+ "<key type=\"表記\" title=\"amavi - amo\">amavi</key>"
				+ "<dd><p>amare, amavi <b>amor</b> āmo</p></dd>\n", r.out());
	}

	@Test
	public void appendLatinKeysRefusesOtherKeyTypes() throws Exception {
		// Empty input is enough, because the key type is rejected with exit code 1 before any
		// entry is read.
		Result r = MainRunner.run(tmp.getRoot(), "", AppendLatinKeys.class, "-", "見出し");
		assertEquals(1, r.exit);
		assertTrue(r.err.contains("invalid keytype"));
	}

	@Test
	public void appendJPKeysAddsKanaKeysForKatakana() throws Exception {
		Result r = MainRunner.run(tmp.getRoot(), "<dt id=\"1\">ねこ</dt><dd><p>ネコ（猫）</p><indent val=\"2\"><p>犬</p></dd>\n",
				AppendJPKeys.class, "-", "条件");
		// The word in full-width parentheses becomes a key too. ネコ gets a hiragana かな key. 犬,
		// inside indent val="2", gives no key.
		assertEquals("<dt id=\"1\">ねこ</dt>"
				+ "<key type=\"条件\" title=\"ネコ - ねこ\">ネコ</key>"
				+ "<key type=\"条件\" title=\"猫 - ねこ\">猫</key>"
				+ "<key type=\"かな\" title=\"ネコ - ねこ\">ねこ</key>"
				+ "<dd><p>ネコ（猫）</p><indent val=\"2\"><p>犬</p></dd>\n", r.out());
	}

	@Test
	public void utf8toSjisWritesWindows31JWithReferences() throws Exception {
		Result r = MainRunner.run(tmp.getRoot(), "café ❶ 〜 漢字 \ud842\udf9fる\n", UTF8toSJIS.class);
		// é and the supplementary character become hex references; ❶ becomes <b>(1)</b>; the wave
		// dash becomes ～. The line ends with the platform separator, and sjis() decodes the output
		// as SJIS.
		assertEquals("caf&#xe9; <b>(1)</b> ～ 漢字 &#x20b9f;る" + System.lineSeparator(), r.sjis());
	}

	@Test
	public void xalanTransformerAppliesStylesheet() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "t.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:template match=\"/\">[<xsl:value-of select=\"/a/b\"/>]</xsl:template></xsl:stylesheet>");
		MainRunner.write(dir, "in.xml", "<a><b>語</b></a>");
		// The third argument names a file to receive the result.
		Result r = MainRunner.run(dir, XalanTransformer.class, "t.xsl", "in.xml", "out.txt");
		assertEquals(0, r.exit);
		assertEquals("[語]", MainRunner.read(new File(dir, "out.txt")));
	}

	/**
	 * A 40x20 image whose left half is opaque black and whose right half keeps the zero, fully
	 * transparent pixels of a new ARGB image.
	 */
	private static BufferedImage halfTransparent() {
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 20, 20);
		g.dispose();
		return img;
	}

	@Test
	public void imageConverterScalesAndWhitensTransparency() throws Exception {
		File in = tmp.newFolder("in");
		ImageIO.write(halfTransparent(), "png", new File(in, "a.PNG"));
		// The extension .png is expected to match a.PNG. Scale 50 gives 20x10 output.
		Result r = MainRunner.run(tmp.getRoot(), ImageConverter.class, "in", ".png", "out", "bmp", "50");
		assertEquals(r.err, 0, r.exit);
		BufferedImage out = ImageIO.read(new File(tmp.getRoot(), "out/a.bmp"));
		assertEquals(20, out.getWidth());
		assertEquals(10, out.getHeight());
		// x = 15 lies in what was the transparent half, now white; x = 2 lies in the black half.
		assertEquals(0xffffffff, out.getRGB(15, 5));
		assertEquals(0xff000000, out.getRGB(2, 5));
	}

	@Test
	public void gif2JpegConvertsEveryGif() throws Exception {
		File in = tmp.newFolder("gif");
		ImageIO.write(halfTransparent(), "gif", new File(in, "b.gif"));
		MainRunner.run(tmp.getRoot(), GIF2Jpeg.class, "gif", "jpg");
		BufferedImage out = ImageIO.read(new File(tmp.getRoot(), "jpg/b.jpg"));
		assertEquals(40, out.getWidth());
		// JPEG is lossy, so the former transparent area is checked only for near-white blue (above
		// 240).
		assertTrue((out.getRGB(35, 10) & 0xff) > 240);
	}

	/** A PDF of the given pages, each 200x100 pt with a black box from x 20 to 180. */
	private File pdf(int pages) throws Exception {
		File f = new File(tmp.getRoot(), "doc.pdf");
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				PDPage page = new PDPage(new org.apache.pdfbox.pdmodel.common.PDRectangle(200, 100));
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					// The box lies 20 pt inside each edge of the 200x100 page.
					cs.addRect(20, 20, 160, 60);
					cs.fill();
				}
			}
			doc.save(f);
		}
		return f;
	}

	@Test
	public void pdf2JpegTrimsEachPage() throws Exception {
		pdf(1);
		// At 72 dpi one point is one pixel, so the sizes below can be read straight from the page
		// geometry.
		Result r = MainRunner.run(tmp.getRoot(), PDF2Jpeg.class, "doc.pdf", "out", "72", "-1", "cover");
		assertEquals(r.err, 0, r.exit);
		BufferedImage out = ImageIO.read(new File(tmp.getRoot(), "out/cover.jpg"));
		// 160x60 of box plus a margin of 10 on each side
		assertEquals(180, out.getWidth(), 1);
		assertEquals(80, out.getHeight(), 1);
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new org.apache.pdfbox.pdmodel.common.PDRectangle(200, 100)));
			doc.save(new File(tmp.getRoot(), "blank.pdf"));
		}
		r = MainRunner.run(tmp.getRoot(), PDF2Jpeg.class, "blank.pdf", "out", "72", "-1", "blank");
		assertEquals(r.err, 0, r.exit);
		// A blank page has nothing to trim to, so it keeps its full 200 px width.
		assertEquals(200, ImageIO.read(new File(tmp.getRoot(), "out/blank.jpg")).getWidth());
	}

	@Test
	public void pdf2MonoBmpWritesOneBitPages() throws Exception {
		pdf(2);
		Result r = MainRunner.run(tmp.getRoot(), PDF2MonoBMP.class, "doc.pdf", "out", "72", "2", "2", "p", "5");
		assertEquals(r.err, 0, r.exit);
		// Only one file results from this two-page PDF with these arguments, named p5.bmp.
		assertEquals("[p5.bmp]", Arrays.toString(new File(tmp.getRoot(), "out").list()));
		BufferedImage out = ImageIO.read(new File(tmp.getRoot(), "out/p5.bmp"));
		assertEquals(1, out.getColorModel().getPixelSize());
	}

	@Test
	public void pdf2MonoBmpDualSplitsPagesInHalves() throws Exception {
		pdf(1);
		Result r = MainRunner.run(tmp.getRoot(), PDF2MonoBMPDual.class, "doc.pdf", "out", "72", "1", "1", "null", "1");
		assertEquals(r.err, 0, r.exit);
		String[] names = new File(tmp.getRoot(), "out").list();
		Arrays.sort(names);
		// The page is written as two halves, 1a and 1b, and never as a single 1.bmp.
		assertEquals("[1a.bmp, 1b.bmp]", Arrays.toString(names));
		assertFalse(new File(tmp.getRoot(), "out/1.bmp").exists());
	}
}
