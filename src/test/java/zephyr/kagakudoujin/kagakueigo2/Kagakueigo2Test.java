/*
 * Runs the Kagakueigo2 converters on tab-separated text fixtures in Windows-31J and compares the
 * whole HTML they print. The cases cover English–Japanese files with voice links, image gaiji and
 * keys, the Japanese–English file, the related-entry file with its links, and abbreviations with
 * images.
 */
package zephyr.kagakudoujin.kagakueigo2;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class Kagakueigo2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * other.txt is written next to eiwa_a.txt, but the expected output holds only acid. The voice
	 * link takes its folder from the second argument, here wav.
	 */
	@Test
	public void makeEJHtmlReadsEveryEiwaFile() throws Exception {
		File dir = tmp.newFolder("txt");
		MainRunner.write(dir, "eiwa_a.txt", "1\tA\t0\tacid\t酸\tA001\n", MainRunner.SJIS);
		MainRunner.write(dir, "other.txt", "1\tB\t0\tbase\t塩基\t\n", MainRunner.SJIS);
		Result r = MainRunner.run(tmp.getRoot(), MakeEJHtml.class,
				"txt", "wav");
		assertEquals("<html><body>\n<dt title=\"acid\">acid</dt><dd><a href=\"wav/A001.WAV\">発音</a><p>酸</p></dd>\n</body></html>\n",
				r.sjis());
	}

	/**
	 * Each image pair becomes a character reference: <IMG-mho>mho</IMG-mho> gives &#x2127;. The
	 * fullwidth comma splits モー，喫茶店 into two keys: katakana becomes a hiragana かな key and kanji a
	 * 表記 key, each titled with the headword.
	 */
	@Test
	public void gaijiImagesBecomeReferencesAndKatakanaKeysKanaKeys() throws Exception {
		MainRunner.write(tmp.getRoot(), "eiwa_1.txt",
				"1\tM\t0\t<IMG-mho>mho</IMG-mho> caf<IMG-ac0>e</IMG-ac0>\tモー，喫茶店\t\n", MainRunner.SJIS);
		Result r = MainRunner.run(tmp.getRoot(), MakeEJHtml.class, ".", "jpenkey");
		String dt = "&#x2127; caf&#xe9;";
		assertEquals("<html><body>\n<dt title=\"" + dt + "\">" + dt + "</dt>"
				+ "<key type=\"かな\" title=\"モー - " + dt + "\">もー</key>"
				+ "<key type=\"表記\" title=\"喫茶店 - " + dt + "\">喫茶店</key>"
				+ "<dd><p>モー，喫茶店</p></dd>\n</body></html>\n", r.sjis());
	}

	@Test
	public void makeJEHtmlWritesJapaneseEntries() throws Exception {
		MainRunner.write(tmp.getRoot(), "WAEI.txt", "1\tS\t酸\tacid\tさん\n", MainRunner.SJIS);
		Result r = MainRunner.run(tmp.getRoot(), MakeJEHtml.class, "WAEI.txt", "enjpkey");
		assertEquals("<html><body>\n<dt>酸【さん】</dt><key type=\"表記\" title=\"acid - 酸\">acid</key><dd><p>acid</p></dd>\n</body></html>\n",
				r.sjis());
	}

	@Test
	public void makeKatuyouHtmlLinksRelatedEntries() throws Exception {
		MainRunner.write(tmp.getRoot(), "katuyou.txt",
				"1\t酸\tさん\t〔名〕strong acid\t塩基\t\t\t\t\tacid\t酸\n"
				+ "2\t塩基\tえんき\t\t\t\t\t\t\tbase\t塩基\n", MainRunner.SJIS);
		Result r = MainRunner.run(tmp.getRoot(), MakeKatuyouHtml.class, "katuyou.txt", "k_enjpkey");
		assertEquals("<html><body>\n"
				+ "<dt id=\"0\">*酸【さん】</dt><key type=\"表記\" title=\"*acid - 酸\">acid</key>"
				+ "<dd><br><p><b>〔名〕</b></p><br><p>- strong acid</p><br><p><b>英</b> - acid</p><br><p><b>和</b> - 酸</p>"
				+ "<br><p><b>関連</b> - <a href=\"#1\">塩基</a></p></dd>\n"
				+ "<dt id=\"1\">*塩基【えんき】</dt><key type=\"表記\" title=\"*base - 塩基\">base</key>"
				+ "<dd><br><p><b>英</b> - base</p><br><p><b>和</b> - 塩基</p></dd>\n"
				+ "</body></html>\n", r.sjis());
	}

	/**
	 * The last column becomes jpg/dna_g.jpg and the fifth becomes two molecule images, dna01.mol0
	 * and dna01.mol1, under moljpg; the fourth column does not appear.
	 */
	@Test
	public void makeRyakugoHtmlShowsImages() throws Exception {
		MainRunner.write(tmp.getRoot(), "RYAKUGO.txt", "1\tDNA\tdeoxyribonucleic acid\tx\tdna01\tdna_g\n", MainRunner.SJIS);
		Result r = MainRunner.run(tmp.getRoot(), MakeRyakugoHtml.class, "RYAKUGO.txt", "gif", "mol");
		assertEquals("<html><body>\n<dt>*DNA</dt><dd><p>deoxyribonucleic acid</p><p><img src=\"jpg/dna_g.jpg\"/></p>"
				+ "<p><img src=\"moljpg/dna01.mol0.jpg\"/> <img src=\"moljpg/dna01.mol1.jpg\"/></p></dd>\n</body></html>\n",
				r.sjis());
	}
}
