/*
 * Runs the Readers3 tools as child processes on small fixtures: the dump-to-HTML pass with
 * GaijiMap.xml, the example and idiom index with its lemma list, the lemmatizer and MeCab
 * self-tests, the gaiji loader, and the plist filler. Most tests check fragments of output, and
 * one also checks standard error.
 */
package zephyr.kenkyusha.readers3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class Readers3Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void makeBodyHtmlWritesEntriesAndKeysOfTheLastEntry() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "GaijiMap.xml", "<gaijiSet>\n<gaijiMap unicode=\"#xE9\" ebcode=\"A121\"/>\n</gaijiSet>\n");
		MainRunner.write(dir, "extrakeys.txt", "");
		// Lines are not in offset order: the [12:060] line comes after [12:800], yet its text
		// lands in the dog entry, so text joins the entry opened last in the file.
		MainRunner.write(dir, "dump.txt", "h1\nh2\n"
				+ "[0012:000]<1F09><0001><1F41><0160><1F04>ｃａｔ<1F05><1F61>\n" // a padded block
				+ "[12:020]<1F09><0008><1F04>Ｔｈｅ　ｃａｔｓ　ｓａｔ．<1F05><1F09><0009>猫が座った．\n"
				+ "[12:800]<1F09><0001><1F41><0160><1F04>ｄｏｇ<1F05><1F61>\n" // offset 800 is 000 of block 13
				+ "[12:060]<1F09><0003>犬<A121><A122>．<1F42>猫<1F62>[0012:0000]<1F42>犬<1F62>[00000012:0800]\n"
				+ "[12:080]<1F09><0101><1F04>ｄｏｇｇｙ，　ｄｏｇｓ<1F05>\n", MainRunner.SJIS);
		Result r = MainRunner.run(dir, MakeBodyHtml.class, "dump.txt");
		// [0012:000] and [12:000] give the same id 12000, and [12:800] gives 13000. <A121> maps to
		// é through GaijiMap.xml, while <A122> is not mapped, so it stays &#xA122; and is reported
		// on stderr. The <0101> line's comma list becomes the keys doggy and dogs of the dog
		// entry.
		assertEquals("<html><body>\n"
				+ "<dt id=\"12000\">cat</dt><dd>\n"
				+ "<p>　- <exmp/>The cats sat.　<exmpjp/>猫が座った．</p></dd>\n"
				+ "<dt id=\"13000\">dog</dt><key title=\"doggy ＜dog＞\">doggy</key><key title=\"dogs ＜dog＞\">dogs</key><dd>\n"
				+ "<p>犬é&#xA122;．<a href=\"#12000\">猫</a><a href=\"#13000\">犬</a></p>\n"
				+ "<p><subkey/>doggy, dogs</p></dd>\n"
				+ "</body></html>\n", r.out());
		assertTrue(r.err.contains("A122"));
	}

	/**
	 * Index headings are built from lemmas: "The cats sat" gives ■ cat sit and "go to the dogs"
	 * gives ■ to dog. Japanese text is indexed too, as ■ 落ちぶれる and ■ 猫が. The idiom's Japanese line
	 * closes the dog entry.
	 */
	@Test
	public void makeYoureiHtmlIndexesExamplesAndIdiomClosingTheEntry() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "wordnet-lemma.txt", "cat\ndog\n");
		MainRunner.write(dir, "body.html", "<html><body>\n"
				+ "<dt id=\"12000\">cat</dt><dd>\n"
				+ "<p>　- <exmp/>The cats sat.　<exmpjp/>猫が座った．</p></dd>\n"
				+ "<dt>dog</dt><dd>\n"
				+ "<p><idiom/>go to the dogs</p>\n"
				+ "<p>　<idiomjp/>落ちぶれる</p></dd>\n"
				+ "</body></html>\n", MainRunner.SJIS);
		Result r = MainRunner.run(dir, MakeYoureiHtml.class, "body.html");
		String out = r.out();
		assertTrue(out, out.contains("<dt title=\"■ cat sit 1\">■ cat sit</dt><dd>1\n"
				+ "<p>[cat] <exmp/>The cats sat.　<exmpjp/>猫が座った．</p>\n</dd>\n"));
		assertTrue(out, out.contains("<dt title=\"■ to dog 1\">■ to dog</dt><dd>1\n<p>[dog] go to the dogs　落ちぶれる</p>\n</dd>\n"));
		assertTrue(out, out.contains("<dt title=\"■ 落ちぶれる 1\">"));
		assertTrue(out, out.contains("<dt title=\"■ 猫が 1\">"));
	}

	@Test
	public void lemmatizerSelfTestUsesIrregularVerbs() throws Exception {
		MainRunner.write(tmp.getRoot(), "wordnet-lemma.txt", "walk\nfast\n");
		Result r = MainRunner.run(tmp.getRoot(), Lemmatizer.class);
		assertTrue(r.out(), r.out().startsWith("drunken\t[drink]\nwalking\t[walk]\n"));
		assertTrue(r.out().contains("gone\t[go]\nfast\t[fast]\nfaster\t[fast]\n"));
	}

	@Test
	public void meCabTestAnalysesTheSentence() throws Exception {
		Result r = MainRunner.run(tmp.getRoot(), MeCabTest.class);
		assertTrue(r.out(), r.out().contains("本日\t名詞,副詞可能,*,*,*,*,本日,ホンジツ,ホンジツ\n"));
		assertTrue(r.out().contains("。\t記号,句点,*,*,*,*,。,。,。\nEOS\n"));
		assertTrue(r.out().contains("\"晴天\"\t名詞,一般,"));
	}

	@Test
	public void logophileGaijiLoaderPrintsBothFiles() throws Exception {
		File dir = tmp.getRoot();
		Files.write(new File(dir, "r3.hgai").toPath(), new byte[] { 0, 0, 2, (byte) 0xc3, (byte) 0xa9, 0x21, (byte) 0xa1,
				0, 0, 2, (byte) 0xc3, (byte) 0xb1, 0x7e, (byte) 0xa1, 0, 0, 1, 'y', (byte) 0xa1, (byte) 0xa1, 0, 0 });
		Files.write(new File(dir, "r3.zgai").toPath(), new byte[] { 7, 0, 0, 1, 'x', 0x22, (byte) 0xb1, -1 });
		Result r = MainRunner.run(dir, LogophileGaijiLoader.class);
		assertEquals("A121\té\nA17E\tñ\nA1A1\ty\nB122\tx\n", r.out());
	}

	@Test
	public void makeFullPlistFillsBothRanges() throws Exception {
		MainRunner.write(tmp.getRoot(), "r3.plist", "<key>ha121</key><string>é</string>\n");
		Result r = MainRunner.run(tmp.getRoot(), MakeFullPlist.class, "r3.plist");
		String[] lines = r.out().split("\n");
		assertEquals("<key>ha121</key><string>é</string>", lines[0]);
		assertEquals("<key>ha122</key><string> </string>", lines[1]);
		assertEquals("<key>ha221</key><string> </string>", lines[94]);
		assertEquals("<key>zb939</key><string> </string>", lines[lines.length - 1]);
	}
}
