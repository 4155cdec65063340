/*
 * Runs the dictionary tools MakeBodyHtml, MakeLemmaList, MakeSortedBody and SortLemma through
 * MainRunner over data folders of plain-text dumps whose entries are separated by lines of six
 * equals signs. The @Before method writes folder d1 with two dump files before each test; some
 * tests add a second folder, d2, to cover delimiter edge cases. SortLemma instead reads folders
 * data/00, data/01 and so on, which writeRuns generates from the RUNS table.
 */
package zephyr.oxford.oed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class OedTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void data() throws Exception {
		File d = tmp.newFolder("d1");
		// The first entry has a no-break space before a year. The second entry begins with a Draft
		// entry line before its lemma, dog Obs.
		MainRunner.write(d, "oed-0.txt", "cat, n.\nkat\n\n1. A small animal.\u00a01990 The cat sat.\n======\n"
				+ "Draft entry 2001\n\ndog Obs.\n1. a. A hound.\n======\n");
		// The last entry of oed-1.txt has no closing delimiter and must still be read.
		MainRunner.write(d, "oed-1.txt", "ant\n\nbody\n"); // the last entry has no delimiter
	}

	@Test
	public void makeBodyHtmlSplitsTitlesByPostfix() throws Exception {
		// Only Obs. is a postfix here; the # line is a comment. The expected output shows dog Obs.
		// split into dog and an italic Obs.
		MainRunner.write(tmp.getRoot(), "postfix.txt", "Obs.\n#comment\n");
		Result r = MainRunner.run(tmp.getRoot(), MakeBodyHtml.class, "d1");
		assertEquals("<html><body>\n"
				+ "<dt title=\"cat, n.\">cat</dt><dd><i>, n.</i>\n<p>kat</p>\n<br><br>\n<p><b>1. </b>A small animal.\u00a0<b>1990</b> The cat sat.</p>\n</dd>\n"
				+ "<dt title=\"dog Obs.\">dog</dt><dd><i> Obs.</i>\n<p>Draft entry 2001</p>\n<p><b>1. a. </b>A hound.</p>\n</dd>\n"
				+ "<dt>ant</dt><dd><br>\n<p>body</p>\n</dd>\n"
				+ "</body></html>\n", r.out());
	}

	@Test
	public void makeLemmaListSortsLemmasWithSizes() throws Exception {
		Result r = MainRunner.run(tmp.getRoot(), MakeLemmaList.class, "d1");
		// Entries from both files come out sorted by lemma, one per line: lemma, headword and a
		// size in the third column.
		assertEquals("ant\tant\t7\ncat, n.\tcat\t46\ndog Obs.\tdog\t38\n", r.out());
		// a leading delimiter and an empty entry between two delimiters store nothing
		MainRunner.write(tmp.newFolder("d2"), "oed-0.txt", "======\ncat, n.\nkat\n======\n======\ndog\nbody\n");
		assertEquals("cat, n.\tcat\t10\ndog\tdog\t7\n", MainRunner.run(tmp.getRoot(), MakeLemmaList.class, "d2").out());
	}

	@Test
	public void makeSortedBodyWritesEntriesInLemmaOrder() throws Exception {
		Result r = MainRunner.run(tmp.getRoot(), MakeSortedBody.class, "d1");
		// Entries are reordered ant, cat, dog, although ant comes from the second file. The blank
		// line inside an entry becomes <br><br>.
		assertEquals("<html><body>\n<dt>ant</dt><dd>\n<p>body</p>\n</dd>\n"
				+ "<dt>cat, n.</dt><dd>\n<p>kat</p>\n<br><br>\n<p>1. A small animal.\u00a0<b>1990</b> The cat sat.</p>\n</dd>\n"
				+ "<dt>dog Obs.</dt><dd>\n<p>Draft entry 2001</p>\n<br><br>\n<p>1. a. A hound.</p>\n</dd>\n"
				+ "</body></html>\n", r.out());
		MainRunner.write(tmp.newFolder("d2"), "oed-0.txt", "======\ncat\nkat\n======\n");
		assertEquals("<html><body>\n<dt>cat</dt><dd>\n<p>kat</p>\n</dd>\n</body></html>\n",
				MainRunner.run(tmp.getRoot(), MakeSortedBody.class, "d2").out());
	}

	/**
	 * Each row holds a lemma and the length of the run that starts with it; SortLemma is expected
	 * to print these runs in the table's order.
	 */
	private static final String[][] RUNS = { { "0898 number, n. Brit.", "14" }, { "A", "16585" }, { "B", "15072" },
			{ "C", "26838" }, { "D", "14897" }, { "E", "10252" }, { "F", "3121" }, { "field, n.", "2" },
			{ "fieldage rare.", "11499" }, { "G", "7010" }, { "graving, vbl. n.1", "2854" }, { "H", "6237" },
			{ "hokey-pokey slang or colloq.", "4926" }, { "I", "7861" }, { "integrant, a. (n.)", "676" },
			{ "indeˈpendentism", "7581" }, { "J", "2383" }, { "K", "3602" }, { "L", "2254" },
			{ "ˈlaw-aˈbiding, a.", "664" }, { "† ˈleafit Obs.", "6877" }, { "M", "13123" },
			{ "monkey, n.", "4937" }, { "N", "6116" }, { "O", "8139" }, { "P", "20903" },
			{ "profilograph", "4418" }, { "Q", "1843" }, { "R", "901" }, { "S", "35196" }, { "T", "15977" },
			{ "U", "737" }, { "umbrella", "12554" }, { "V", "5536" }, { "W", "8964" }, { "X", "164" },
			{ "Y", "2348" }, { "Z", "780" } };

	/** One data folder a run: the listed lemma, then lemmas of the same initial up to the length. */
	private int writeRuns(int count) throws Exception {
		int total = 0;
		for (int i = 0; i < count; i++) {
			// Every entry, the listed lemma included, is closed by a delimiter line.
			StringBuilder sb = new StringBuilder(RUNS[i][0]).append("\n======\n");
			int len = Integer.parseInt(RUNS[i][1]);
			// Takes the first ASCII letter or digit, lowercased: "† ˈleafit Obs." gives l, and
			// "0898 number, n. Brit." gives 0.
			char head = RUNS[i][0].replaceAll("[^A-Za-z0-9]", "").toLowerCase().charAt(0);
			// A leading digit becomes 1, so run 0 fills with 1w1, 1w2 and so on.
			head = Character.isDigit(head) ? '1' : head;
			for (int k = 1; k < len; k++) {
				// Adds len - 1 filler lemmas, so each run has exactly len entries.
				sb.append(head).append("w").append(k).append("\n======\n");
			}
			// The two-digit folder names (data/00, data/01, …) list in the same order as RUNS.
			MainRunner.write(new File(tmp.getRoot(), String.format("data/%02d", i)), "oed-0.txt", sb.toString());
			total += len;
		}
		return total;
	}

	@Test
	public void sortLemmaPrintsTheListedRuns() throws Exception {
		int total = writeRuns(RUNS.length);
		Result r = MainRunner.run(tmp.getRoot(), SortLemma.class);
		assertEquals(r.err, 0, r.exit);
		String[] lines = r.out().split("\n");
		assertEquals(total, lines.length);
		assertEquals("0898number\t0898 number, n. Brit.", lines[0]);
		assertEquals("1w1\t1w1", lines[1]);
		// Run 0 has 14 entries at indexes 0 to 13, so index 14 is the first entry of run A.
		assertEquals("a\tA", lines[14]);
		// The last run, Z, has 780 entries, so its last filler is zw779.
		assertEquals("zw779\tzw779", lines[total - 1]);
	}

	@Test
	public void sortLemmaFailsWhenAListedRunIsAbsent() throws Exception {
		// Only data/00 exists, so every later listed run is missing.
		writeRuns(1);
		Result r = MainRunner.run(tmp.getRoot(), SortLemma.class);
		assertNotEquals(0, r.exit);
		assertTrue(r.err.contains("NullPointerException"));
	}
}
