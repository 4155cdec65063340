/*
 * Builds binary dictionary files byte by byte in a shared buffer and runs the Kagakueigo
 * converters on them, comparing their Windows-31J output with whole expected HTML. bytes and field
 * append to the buffer, and save writes it to a file and empties it, so calls must run in the
 * order the file layout needs.
 */
package zephyr.kagakudoujin.kagakueigo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class KagakueigoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every builder call and emptied only by save.
	 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	private KagakueigoTest bytes(int... bs) {
		for (int b : bs) {
			data.write(b);
		}
		return this;
	}

	/** A field: the two marker bytes, a length byte, then the text in Windows-31J. */
	private KagakueigoTest field(int m0, int m1, String text) throws Exception {
		// The length byte counts Windows-31J bytes, not characters: 酸 is 2 bytes.
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so text over 255 bytes gives
		// a wrong length.
		byte[] t = text.getBytes(MainRunner.SJIS);
		bytes(m0, m1, t.length);
		data.write(t);
		return this;
	}

	private File save(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data.toByteArray());
		// Emptying the buffer lets the next file start from nothing.
		data.reset();
		return f;
	}

	/**
	 * Both records start with 1, 7, 5. The first record's A001 field becomes a voice/A001.WAV
	 * link. The image pair <IMG-ac0>e</IMG-ac0> becomes &#xe9;, and the katakana カフェ gives a かな
	 * key written in hiragana.
	 */
	@Test
	public void makeEJHtmlWritesEnglishEntriesWithVoice() throws Exception {
		bytes(1, 7, 5).field(3, 6, "acid").field(4, 6, "酸").field(6, 6, "A001").field(7, 6, "1");
		bytes(1, 7, 5).field(3, 6, "caf<IMG-ac0>e</IMG-ac0>").field(4, 6, "カフェ");
		save("ej.dat");
		Result r = MainRunner.run(tmp.getRoot(), MakeEJHtml.class, "ej.dat", "wav", "jpenkey");
		assertEquals("<html><body>\n"
				+ "<dt>acid</dt><key type=\"表記\" title=\"酸 - acid\">酸</key><dd><a href=\"voice/A001.WAV\">発音</a><p>酸</p></dd>\n"
				+ "<dt>caf&#xe9;</dt><key type=\"かな\" title=\"カフェ - caf&#xe9;\">かふぇ</key><dd><p>カフェ</p></dd>\n"
				+ "</body></html>\n", r.sjis());
	}

	@Test
	public void makeJEHtmlWritesJapaneseEntriesWithKana() throws Exception {
		bytes(1, 7, 5).field(3, 6, "酸").field(4, 6, "acid").field(5, 6, "さん");
		save("je.dat");
		Result r = MainRunner.run(tmp.getRoot(), MakeJEHtml.class, "je.dat");
		assertEquals("<html><body>\n<dt>酸【さん】</dt><dd><p>acid</p></dd>\n</body></html>\n", r.sjis());
	}

	@Test
	public void makeKatuyouHtmlJoinsEntriesWithTheirValues() throws Exception {
		// word lists: count byte, 3 bytes, then length + text + 1 byte each
		bytes(1, 7, 4, '0', '0', '0', '1').field(2, 6, "さん").field(3, 6, "酸");
		bytes(6, 0xff, 1, 0, 0, 0, 4).data.write("acid".getBytes());
		// The count 2 matches the two Windows-31J bytes of 酸, just as 4 matches "acid" above.
		bytes(0, 7, 0xff, 1, 0, 0, 0, 2).data.write("酸".getBytes(MainRunner.SJIS));
		bytes(0).field(8, 6, "塩基");
		save("entries.dat");
		// 0x1200 zero bytes come before the value record in values.dat.
		data.write(new byte[0x1200]);
		byte[] value = "〔名〕strong acid".getBytes(MainRunner.SJIS);
		bytes(1, 8, 1, '1', 0, 0, 0, 0, 0, 0, 0, value.length);
		data.write(value);
		bytes(0, 0, 0, 0);
		save("values.dat");
		Result r = MainRunner.run(tmp.getRoot(), MakeKatuyouHtml.class, "entries.dat", "values.dat");
		// The joined entry shows the 〔名〕 label, the value text, then 英, 和 and 関連 sections drawn
		// from entries.dat.
		assertEquals("<html><body>\n<dt id=\"0\">*酸【さん】</dt><dd><br><p><b>〔名〕</b></p><br><p>- strong acid</p>"
				+ "<br><p><b>英</b> - acid</p><br><p><b>和</b> - 酸</p><br><p><b>関連</b> - 塩基</p></dd>\n</body></html>\n", r.sjis());
	}
}
