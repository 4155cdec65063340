/*
 * Tests DecodeRoboword4 on a small .dic file built in memory from header offsets and a coded body.
 * It also tests the two key appenders, AppendDeKeys and AppendJPKeys, which read an entry from
 * standard input (the "-" argument) and take a key type.
 */
package zephyr.sanshusha.accessdejp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class AccessdejpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void decodeRoboword4PrintsEntriesOfTheDic() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// "C", "B" (0x42: the byte before minus one), "1", three deletions, then E1 and a copy of
		// the two bytes left behind: E1 42 31, bold on
		body.write(new byte[] { 0x43, 0x42, 0x31, (byte) 0xED, (byte) 0xED, (byte) 0xED, (byte) 0xE1, 0x78, 2, 0 });
		body.write("Maus".getBytes("US-ASCII"));
		// E1, a copy of the 0x42 seven bytes back, "0": E1 42 30, bold off; E1 46 38 30 full-width,
		// twice
		body.write(new byte[] { (byte) 0xE1, 0x78, 1, 7, 0x30, (byte) 0xE1, 0x46, 0x38, 0x30 });
		body.write("家".getBytes(MainRunner.SJIS));
		body.write(new byte[] { (byte) 0xE1, 0x46, 0x38, 0x30 });
		body.write("猫".getBytes(MainRunner.SJIS));
		// The buffer holds a header of 924 bytes, a block header of 17 bytes, then the body.
		ByteBuffer dic = ByteBuffer.allocate(924 + 17 + body.size()).order(ByteOrder.LITTLE_ENDIAN);
		// The absolute putInt calls leave the position at 0, so the next line sets it explicitly.
		dic.putInt(0x380, 924).putInt(0x398, 924 + 17 + body.size());
		dic.position(924);
		// The block header is 1 + 4 + 12 = 17 bytes: a zero byte, the body length, then twelve
		// zero bytes.
		dic.put((byte) 0).putInt(body.size()).put(new byte[12]).put(body.toByteArray());
		Files.write(new File(tmp.getRoot(), "test.dic").toPath(), dic.array());
		Result r = MainRunner.run(tmp.getRoot(), DecodeRoboword4.class, "test.dic");
		// The text between bold on and off, Maus, becomes the headword; the two SJIS characters
		// after the full-width markers form the paragraph.
		assertEquals("<html><body>\n<dt id=\"0\">Maus</dt><dd><p>家猫</p></dd>\n</body></html>\n", r.out());
	}

	@Test
	public void appendDeKeysAddsGermanWordKeys() throws Exception {
		String dd = "<dd><indent val=\"1\"><p>die Mäuse 鼠 <a href=\"#1\">Ratte</a></p></dd>\n";
		// ä is sent as a numeric reference, but the expected keys carry a literal ä.
		Result r = MainRunner.run(tmp.getRoot(), "<dt id=\"0\"><b>1</b>Maus</dt>" + dd.replace("ä", "&#xe4;"),
				AppendDeKeys.class, "-", "表記");
		// Keys are sorted by code point (capitals before die). 鼠 gives no key. The title pairs
		// each word with the headword, without the <b>1</b> number.
		assertEquals("<dt id=\"0\"><b>1</b>Maus</dt><key type=\"表記\" title=\"Mäuse - Maus\">Mäuse</key>"
				+ "<key type=\"表記\" title=\"Ratte - Maus\">Ratte</key><key type=\"表記\" title=\"die - Maus\">die</key>" + dd, r.out());
	}

	@Test
	public void appendJPKeysLeavesOutEachParagraphsLabel() throws Exception {
		// The bracketed labels opening two paragraphs give no key. Katakana ネズミ gets an extra かな
		// key, written in hiragana.
		String dd = "<dd><p>[女] 鼠</p><p>ネズミ</p><p>[比] 猫</p></dd>\n";
		Result r = MainRunner.run(tmp.getRoot(), "<dt id=\"0\">Maus</dt>" + dd, AppendJPKeys.class, "-", "表記");
		assertEquals("<dt id=\"0\">Maus</dt><key type=\"表記\" title=\"ネズミ - Maus\">ネズミ</key>"
				+ "<key type=\"表記\" title=\"猫 - Maus\">猫</key><key type=\"表記\" title=\"鼠 - Maus\">鼠</key>"
				+ "<key type=\"かな\" title=\"ネズミ - Maus\">ねずみ</key>" + dd, r.out());
	}
}
