/*
 * Tests the kangorin tools: table extractors whose output GaijiFinder joins with codes read from
 * the text dump, MakeBodyHtml driven by hyoki and kana indexes, image cutting from HONMON, gaiji
 * font building from PNGs, and JISTable's printout. Each tool runs as a separate program through
 * MainRunner in the temporary folder. SJIS files are written where the tools expect that encoding.
 */
package zephyr.taishukan.kangorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class KangorinTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void makeJISXTableExtractsCodes() throws Exception {
		// The row with a single cell is dropped. The 0x and U+ prefixes are stripped from the
		// codes.
		MainRunner.write(tmp.getRoot(), "table.html", "<tr><td>亜</td><td>1-16-01</td><td>0x889F</td><td>U+4E9C</td></tr>\n<tr><td>x</td></tr>\n");
		Result r = MainRunner.run(tmp.getRoot(), MakeJISXTable.class, "table.html");
		assertEquals("亜\t1-16-01\t889F\t4E9C\n", r.out());
	}

	@Test
	public void makeHojoTableExtractsCodes() throws Exception {
		// The output keeps the character, joins row 16 and cell 01 into 1601, and keeps 3021 and
		// 4E02; B0A1 is dropped.
		MainRunner.write(tmp.getRoot(), "src.txt", "16\t01\t3021\tB0A1\t4E02\t丂\n");
		Result r = MainRunner.run(tmp.getRoot(), MakeHojoTable.class, "src.txt");
		assertEquals("丂\t1601\t3021\t4E02\n", r.out());
	}

	@Test
	public void gaijiFinderLooksUpEachCode() throws Exception {
		File dir = tmp.getRoot();
		// Each gaiji code in 【】 is followed by a record of full-width code fields separated by ｜;
		// the first two dump lines are a header.
		MainRunner.write(dir, "kangorin.txt", "h\nh\n[1:000]<1F09><0002><1F41><0160>【<A121>】<1F61><1F0A>\n"
				+ "[1:010]<1F09><0024>１－１６０１｜８８９Ｆ｜―<1F0A>\n"
				+ "[1:020]<1F09><0002><1F41><0160>【<A122>】<1F61><1F0A>\n"
				+ "[1:030]<1F09><0024>―｜―｜１６０１<1F0A>\n", MainRunner.SJIS);
		MainRunner.write(dir, "jisxtable.txt", "亜\t1-16-01\t889F\t4E9C\n");
		MainRunner.write(dir, "hojotable.txt", "丂\t1601\t3021\t4E02\n");
		Result r = MainRunner.run(dir, GaijiFinder.class);
		// The full-width fields come out as half-width text. A121 resolves through jisxtable to 亜
		// and A122, whose only set field is 1601, through hojotable to 丂.
		assertEquals("A121\t1-1601|889F|―\t亜\t4E9C\nA122\t―|―|1601\t丂\t4E02\n", r.out());
	}

	/** Writes the working directory of MakeBodyHtml and returns its output. */
	private Result makeBodyHtml(String dump) throws Exception {
		File dir = tmp.getRoot();
		// These four files only need to exist; they are written empty.
		for (String name : new String[] { "NKGORIN2.map", "GaijiMap.xml", "gaiji2unicode.txt", "gaiji2unicode.html" }) {
			MainRunner.write(dir, name, "");
		}
		MainRunner.write(dir, "kangorin.txt", "h1\nh2\n" + dump, MainRunner.SJIS);
		// [0001:0000] and [0001:0018] become the dt ids 1000 and 1018 in the expected output.
		MainRunner.write(dir, "hyoki.txt", "亜[1]\t[0001:0000]\n亜流[1]\t[0001:0018]\n", MainRunner.SJIS);
		MainRunner.write(dir, "kana.txt", "C0:あ[1]\t[00000001:0000]\n", MainRunner.SJIS);
		return MainRunner.run(dir, MakeBodyHtml.class, "kangorin.txt", "hyoki.txt", "kana.txt");
	}

	@Test
	public void makeBodyHtmlWritesEntriesWithKeysAndLinkedAnchors() throws Exception {
		Result r = makeBodyHtml("[1:000]<1F09><0002><1F41><0160>亜<1F61>\n"
				+ "[1:010]<1F09><0010>つぐ。<1F42>次<1F62>[00000001:0800]<A121>\n" // offset 800 is 000 of block 2
				+ "[1:018]<1F09><0003>亜流<1F09><0054>まねごと。\n"
				+ "[1:020]<1F09><0002><1F41><0160>唖<1F61>\n"
				+ "[1:800]<1F09><9999><1F09><0010>おし。\n");
		assertEquals(r.err, 0, r.exit);
		// 唖 has no index entry, so its dt has no id or keys. The link to block 1, offset 800 lands
		// on the paragraph with id 2000 from record [1:800].
		assertEquals("<html><body>\n"
				+ "<dt id=\"1000\" noindex=\"1\">亜</dt><key type=\"表記\">亜</key><key type=\"かな\">あ</key><dd>\n"
				+ "<p>つぐ。<a href=\"#2000\">次</a><img src=\"i/A121.JPG\" /> A121</p></dd>\n"
				+ "<dt id=\"1018\" noindex=\"1\">亜流</dt><key type=\"表記\">亜流</key><dd>\n<p>まねごと。</p></dd>\n"
				+ "<dt>唖</dt><dd>\n<p id=\"2000\">おし。</p></dd>\n"
				+ "</body></html>\n", r.out());
	}

	@Test
	public void makeBodyHtmlNormalisesTheLastEntryLikeTheOthers() throws Exception {
		Result r = makeBodyHtml("[1:000]<1F09><0002><1F41><0160>亜<1F61>\n[1:010]<1F09><0010>つぐ。　\n"
				+ "[1:020]<1F09><0002><1F41><0160>唖<1F61>\n[1:030]<1F09><0010>おし。　\n");
		// A trailing ideographic space is removed both from the last entry and from the ones
		// before it.
		assertTrue(r.out(), r.out().endsWith("<p>つぐ。</p></dd>\n<dt>唖</dt><dd>\n<p>おし。</p></dd>\n</body></html>\n"));
	}

	@Test
	public void makeImagesCutsImagesOutOfHonmon() throws Exception {
		File dir = tmp.getRoot();
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_3BYTE_BGR);
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		ImageIO.write(img, "bmp", bmp);
		try (RandomAccessFile raf = new RandomAccessFile(new File(dir, "HONMON"), "rw")) {
			// The data tag sits at 2048 + 0x10 = 0x810, the same offset that names the output file
			// 00000810.bmp.
			raf.seek(2048 + 0x10);
			raf.write("data".getBytes(StandardCharsets.US_ASCII));
			int n = bmp.size();
			// The BMP length is stored as four little-endian bytes.
			raf.write(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
			raf.write(bmp.toByteArray());
		}
		MainRunner.write(dir, "kangorin.txt", "[2:010]<1F4D><0000><0000><x=0,y=0><w=0,h=0>[0002:0010]図<1F6D>\n", MainRunner.SJIS);
		// Scale 50 halves the 20x10 bitmap to the 10x5 checked below.
		Result r = MainRunner.run(dir, MakeImages.class, "kangorin.txt", "HONMON", "g", "50");
		assertEquals(r.err, 0, r.exit);
		BufferedImage out = ImageIO.read(new File(dir, "g/00000810.bmp"));
		assertEquals(10, out.getWidth());
		assertEquals(5, out.getHeight());
	}

	@Test
	public void makeGaijiWritesFontDataAndMap() throws Exception {
		File png = tmp.newFolder("png");
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 16, 1);
		g.dispose();
		ImageIO.write(img, "png", new File(png, "a12c.png"));
		// The second glyph is opaque black on white; it must produce the same font rows as the
		// transparent one.
		img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB); // opaque, on white
		g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 16, 16);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 16, 1);
		g.dispose();
		ImageIO.write(img, "png", new File(png, "a12d.png"));
		MainRunner.run(tmp.getRoot(), MakeGaiji.class, "png");
		String map = MainRunner.read(new File(tmp.getRoot(), "GaijiMap.xml"));
		// The expected map gives a12c the first private-use code point, E000, and a12d the next
		// one, E001.
		assertTrue(map, map.contains("<gaijiMap unicode=\"#xE000\" ebcode=\"A12C\"/>\n"));
		String font = MainRunner.read(new File(tmp.getRoot(), "Gaiji.xml"));
		assertTrue(font, font.contains("<fontData ebcode=\"A12C\" unicode=\"E000\">\n################\n                \n"));
		assertTrue(font, font.contains("<fontData ebcode=\"A12D\" unicode=\"E001\">\n################\n                \n"));
	}

	@Test
	public void jisTableSelfTestPrintsTheTable() throws Exception {
		Result r = MainRunner.run(tmp.getRoot(), JISTable.class);
		assertEquals(r.err, 0, r.exit);
		// The output must contain row 16, which starts with 亜 唖 娃 阿.
		assertTrue(r.out().contains("\n16\t亜 唖 娃 阿 "));
	}
}
