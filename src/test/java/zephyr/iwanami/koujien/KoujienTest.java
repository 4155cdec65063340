/*
 * Runs the Koujien converters as child processes in a temporary folder, writing dump and HTML
 * inputs in Windows-31J and checking the HTML printed on standard output. One test covers the
 * built-in lemma list of DicBody, one the dump-to-HTML pass, and two the merge of the fifth and
 * sixth editions.
 */
package zephyr.iwanami.koujien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class KoujienTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * DicBody takes no files; only the first line and one later line of its output are checked.
	 */
	@Test
	public void dicBodyNormalisesBuiltInLemmas() throws Exception {
		Result r = MainRunner.run(tmp.getRoot(), DicBody.class);
		assertTrue(r.out(), r.out().startsWith("アーク‐とう【アーク灯】\n"));
		assertTrue(r.out().contains("あか‐クローバー【赤クローバー】\n"));
	}

	/**
	 * Dump lines start with [block:offset] after two header lines. Links and entries map to ids
	 * made of block and offset: [000001A2:0410] becomes #1A2410, and offset 800 rolls over to the
	 * next block, so [000001A2:0800] and [01A2:800] both become 1A3000. In the expected output
	 * only linked entries get an id, fullwidth ＡＢ becomes AB, and the unmapped <A121> stays as
	 * &#xA121;.
	 */
	@Test
	public void makeBodyHtmlWritesOneEntryALine() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "dump.txt", "header\nheader\n"
				+ "[1A2:400]<1F09><0001><1F41><0160>あい【愛】<1F61><1F0A>\n"
				+ "[1A2:401]心。<1F42>恋<1F62>[000001A2:0410]を見よ。<1F0A><1FE0><0001>ラテン<1FE1><1F04>ＡＢ・<1F05><A121>\n"
				+ "[1A2:410]<1F09><0001>こい【恋】\n"
				+ "[1A2:411]思い。<1F42>犬<1F62>[000001A2:0800]\n" // offset 800 is 000 of the next block
				+ "[01A2:800]<1F09><0001>いぬ【犬】\n"
				+ "[1A3:001]動物。\n"
				+ "[1A3:020]<1F03>\n", MainRunner.SJIS);
		Result r = MainRunner.run(dir, MakeBodyHtml.class, "dump.txt");
		assertEquals("<html><body>\n"
				+ "<dt>あい【愛】</dt><dd><p>心。<a href=\"#1A2410\">恋</a>を見よ。<br><i>ラテン</i>AB·&#xA121;</p></dd>\n"
				+ "<dt id=\"1A2410\">こい【恋】</dt><dd><p>思い。<a href=\"#1A3000\">犬</a></p></dd>\n"
				+ "<dt id=\"1A3000\">いぬ【犬】</dt><dd><p>動物。</p></dd>\n"
				+ "</body></html>\n", r.out());
	}

	/**
	 * Entries present in both editions are diffed by character: 心· and い are common, 古 is
	 * fifth-edition only and 新し sixth-edition only. A changed entry gets " *1" after its headword.
	 * いぬ is only in the fifth edition and いか and わに are only in the sixth, which the stderr count
	 * del6=1, add6=2 confirms.
	 */
	@Test
	public void mergeBodyMarksChangedDeletedAndAddedEntries() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "koujien5.html", "<dt>あい【愛】</dt><dd><p>心&#xb7;古い</p></dd>\n"
				+ "<dt>いぬ【犬】</dt><dd><p>動物。</p></dd>\n"
				+ "<dt>うし【牛】</dt><dd><p>家畜。</p></dd>\n", MainRunner.SJIS);
		MainRunner.write(dir, "koujien6.html", "<dt>あい【愛】</dt><dd><p>心&#xb7;新しい</p></dd>\n"
				+ "<dt>いか【烏賊】</dt><dd><p>軟体動物。</p></dd>\n"
				+ "<dt>うし【牛】</dt><dd><p>家畜。</p></dd>\n"
				+ "<dt>わに【鰐】</dt><dd><p>爬虫類。</p></dd>\n", MainRunner.SJIS);
		MainRunner.write(dir, "KOJIEN-gaiji.txt", "hA121\tu00E0\n");
		Result r = MainRunner.run(dir, MergeBody.class);
		// assertEquals takes r.err as its failure message, so a mismatch shows the child's
		// standard error.
		assertEquals(r.err, "<html><body>\n"
				+ "<dt>あい【愛】 *1</dt><dd><p>心·<b>{</b>5 古<b>}</b><b>{</b>6 新し<b>}</b>い</p></dd>\n"
				+ "<dt title=\"いぬ【犬】 ▼6版削除\">いぬ【犬】</dt><dd><p><b>6版削除</b></p><p>動物。</p></dd>\n"
				+ "<dt title=\"いか【烏賊】 ★6版追加\">いか【烏賊】</dt><dd><p><b>6版追加</b></p><p>軟体動物。</p></dd>\n"
				+ "<dt>うし【牛】</dt><dd><p>家畜。</p></dd>\n"
				+ "<dt title=\"わに【鰐】 ★6版追加\">わに【鰐】</dt><dd><p><b>6版追加</b></p><p>爬虫類。</p></dd>\n"
				+ "</body></html>\n", r.out());
		assertTrue(r.err, r.err.contains("del6=1, add6=2"));
	}

	/**
	 * A ― in the fifth edition's bracket still matches the full sixth-edition form, and equal
	 * bodies get no marker. Text that only the fifth edition has keeps its link #A5, while the
	 * common text takes the sixth edition's #B6.
	 */
	@Test
	public void mergeBodyMatchesDashLemmasAndKeepsLinkTargets() throws Exception {
		File dir = tmp.getRoot();
		MainRunner.write(dir, "koujien5.html", "<dt>アーク‐とう‐だい【―灯台】</dt><dd><p>灯台。</p></dd>\n"
				+ "<dt>いぬ【犬】</dt><dd><p><a href=\"#A5\">猫</a>と<a href=\"#B5\">狐</a>の仲間。</p></dd>\n"
				+ "<dt>しろ‐つめ‐クサ【白詰―】</dt><dd><p>草。</p></dd>\n", MainRunner.SJIS);
		MainRunner.write(dir, "koujien6.html", "<dt>アーク‐とう‐だい【アーク灯台】</dt><dd><p>灯台。</p></dd>\n"
				+ "<dt>いぬ【犬】</dt><dd><p>動物で<a href=\"#B6\">狐</a>の仲間。</p></dd>\n"
				+ "<dt>しろ‐つめ‐クサ【白詰クサ】</dt><dd><p>草。</p></dd>\n", MainRunner.SJIS);
		MainRunner.write(dir, "KOJIEN-gaiji.txt", "");
		Result r = MainRunner.run(dir, MergeBody.class);
		assertEquals(r.err, "<html><body>\n"
				+ "<dt>アーク‐とう‐だい【アーク灯台】</dt><dd><p>灯台。</p></dd>\n"
				+ "<dt>いぬ【犬】 *1</dt><dd><p><b>{</b>5 <a href=\"#A5\">猫</a>と<b>}</b><b>{</b>6 動物で<b>}</b><a href=\"#B6\">狐</a>の仲間。</p></dd>\n"
				+ "<dt>しろ‐つめ‐クサ【白詰クサ】</dt><dd><p>草。</p></dd>\n"
				+ "</body></html>\n", r.out());
	}
}
