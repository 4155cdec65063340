/*
 * Runs the Latin–Japanese tools on small text and HTML fixtures: the Estraier index dump, the
 * long-vowel check against it, the body and reverse-body HTML makers, the word check and the
 * morphology page. BODY_LAJP is the shared Latin body whose ids 0 and 1 the reverse and morphology
 * pages link to.
 */
package zephyr.kenkyusya.lajp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class LajpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String BODY_LAJP = "<html><body>\n"
			+ "<dt id=\"0\">amo, avi, atum</dt><key type=\"表記\">amo</key><dd><p>愛する</p></dd>\n"
			+ "<dt id=\"1\">amor</dt><dd><p>愛</p></dd>\n"
			+ "</body></html>\n";

	/**
	 * 1.est, whose text starts with B, is skipped. Each later document's text is printed as is,
	 * followed by a ====== line.
	 */
	@Test
	public void estraierLoaderDumpsDocumentsFromTheFirstA() throws Exception {
		File idx = tmp.newFolder("index");
		MainRunner.write(idx, "1.est", "@uri=1\n\nBOGUS\n");
		MainRunner.write(idx, "2.est", "@uri=2\n@title=amo\n\nAMORE\n  AMORE EST\n");
		MainRunner.write(idx, "3.est", "@uri=3\n\nBOS\n");
		Result r = MainRunner.run(tmp.getRoot(), EstraierLoader.class, "index");
		assertEquals("AMORE\n  AMORE EST\n======\nBOS\n======\n", r.out());
	}

	/**
	 * Only empty standard output and the I/O error message are checked; the exit code is not.
	 */
	@Test
	public void estraierLoaderFailsOnAMissingIndex() throws Exception {
		Result r = MainRunner.run(tmp.getRoot(), EstraierLoader.class, "nothing");
		assertEquals("", r.out());
		assertTrue(r.err, r.err.contains("I/O error"));
	}

	/**
	 * The uppercase esloader text is the reference for the lowercase draft: amre against AMORE
	 * becomes amō˘re, in the headword and in the body. The fix.txt row of three tab-separated
	 * columns then turns amor into amōr.
	 */
	@Test
	public void checkLaJpBodyRestoresLongVowelsAndAppliesFixes() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "lajp.txt", "amre\n  amre est\n======\namor\n  1 amor\n======\n");
		MainRunner.write(dir, "esloader.txt", "AMORE\n  AMORE EST\n======\nAMOR\n  1 AMOR\n======\n");
		MainRunner.write(dir, "fix.txt", "amor\tamor\tamōr\n");
		Result r = MainRunner.run(dir, CheckLaJpBody.class, "lajp.txt", "esloader.txt", "fix.txt");
		assertEquals("amō˘re\n  amō˘re est\n======\namōr\n  1 amōr\n======\n", r.out());
	}

	/**
	 * AMOR has an R that amo lacks, so the headword cannot be rewritten: the tool exits with 1,
	 * prints nothing to standard output and names the headword on stderr.
	 */
	@Test
	public void checkLaJpBodyStopsAtAHeadwordItCannotRewrite() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "lajp.txt", "amo\n  amo\n======\n");
		MainRunner.write(dir, "esloader.txt", "AMOR\n  AMO\n======\n"); // the missing R has no long-vowel form
		MainRunner.write(dir, "fix.txt", "");
		Result r = MainRunner.run(dir, CheckLaJpBody.class, "lajp.txt", "esloader.txt", "fix.txt");
		assertEquals(1, r.exit);
		assertEquals("", r.out());
		assertTrue(r.err, r.err.contains("ERROR: headword=amo\t"));
	}

	/**
	 * Each name in the comma-separated headword becomes a 表記 key, and a leading sense number is
	 * set in bold. ⇒amor, ↓ and /amor all link to #1, while ＝amo links to #0, the entry whose list
	 * starts with amo. The indented ［…］ line joins the same paragraph after a space.
	 */
	@Test
	public void makeBodyHtmlLinksReferences() throws Exception {
		MainRunner.write(tmp.getRoot(), "text.txt", "amo, avi, atum\n  1 愛する ⇒amor．\n  ［↓/amor］\n======\namor\n  愛 ＝amo．\n======\n");
		Result r = MainRunner.run(tmp.getRoot(), MakeBodyHtml.class, "text.txt");
		assertEquals("<html><body>\n"
				+ "<dt id=\"0\">amo, avi, atum</dt><key type=\"表記\">amo</key><key type=\"表記\">avi</key><key type=\"表記\">atum</key>"
				+ "<dd><p><b>1</b> 愛する ⇒<a href=\"#1\">amor</a>． ［<a href=\"#1\">↓</a>/<a href=\"#1\">amor</a>］</p></dd>\n"
				+ "<dt id=\"1\">amor</dt><dd><p>愛 ＝<a href=\"#0\">amo</a>．</p></dd>\n"
				+ "</body></html>\n", r.out());
	}

	/**
	 * The ### line reports abc coming after amor out of order. Then follow, sorted, the words
	 * found in neither morph.txt nor georges.html: abc, amicus, amor. amo and est are known, and
	 * Gk and x are not listed.
	 */
	@Test
	public void checkLatinWordsReportsOrderAndUnknownWords() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "text.txt", "amor\n  amo est amicus Gk\nabc\n  x\n");
		MainRunner.write(dir, "morph.txt", "amo,amo verb\n");
		MainRunner.write(dir, "georges.html", "<dt id=\"est\">est</dt>\n", MainRunner.SJIS);
		Result r = MainRunner.run(dir, CheckLatinWords.class, "text.txt", "morph.txt", "georges.html");
		assertEquals("###\tprev=amor, cur=abc\nabc\namicus\namor\n", r.out());
	}

	/**
	 * The block between 見だし開始 and 見だし終了 gives 愛 its reading 【あい】. Latin words link into
	 * body-lajp.html by id, and ⇒恋 links to #1 in the same file.
	 */
	@Test
	public void makeJpLaBodyHtmlLinksLatinAndJapaneseWords() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "body-lajp.html", BODY_LAJP, MainRunner.SJIS);
		MainRunner.write(dir, "jpla.txt", "見だし開始\n愛\tあい\n見だし終了\n愛\n  amo, amor ⇒恋．\n======\n恋\n  amor\n======\n");
		Result r = MainRunner.run(dir, MakeJpLaBodyHtml.class, "jpla.txt", "body-lajp.html");
		assertEquals("<html><body>\n"
				+ "<dt id=\"0\">愛【あい】</dt><dd><p><a href=\"body-lajp.html#0\">amo</a>, <a href=\"body-lajp.html#1\">amor</a> ⇒<a href=\"#1\">恋</a>．</p></dd>\n"
				+ "<dt id=\"1\">恋</dt><dd><p><a href=\"body-lajp.html#1\">amor</a></p></dd>\n"
				+ "</body></html>\n", r.sjis());
	}

	/**
	 * amans has the lemma amo, which is found through the comma-list headword "amo, avi, atum" (id
	 * 0), and is also linked to amo* in whitaker-dict.html. The English grammar tags come out as
	 * Japanese abbreviations.
	 */
	@Test
	public void makeMorphHtmlFindsTheEntryOfACommaListHeadword() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "body-lajp.html", BODY_LAJP, MainRunner.SJIS);
		MainRunner.write(dir, "dict.html", "<dt id=\"5\">amo*</dt>\n");
		MainRunner.write(dir, "morph.txt", "amans,amo verb part pres act nom sg\namor,amor noun nom sg m\n");
		Result r = MainRunner.run(dir, MakeMorphHtml.class, "body-lajp.html", "dict.html", "morph.txt");
		assertEquals("<html><body>\n"
				+ "<dt>amans</dt><dd><a href=\"body-lajp.html#0\">amo</a> <a href=\"whitaker-dict.html#5\">amo*</a> 動 現分 能 主 単</dd>\n"
				+ "<dt>amor</dt><dd><a href=\"body-lajp.html#1\">amor</a> 名 主 単 男</dd>\n"
				+ "</body></html>\n", r.sjis());
	}
}
