/*
 * Writes one 2048-byte page of a BS98JL.M20 file at a fixed offset and checks what DumpHeadwords
 * and DumpBody print for the records in it.
 */
package zephyr.ms.bookshelf2;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zephyr.MainRunner;
import zephyr.MainRunner.Result;

public class Bookshelf2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A sparse file holding one 2048-byte page at offset. */
	private File page(long offset, byte[] data) throws Exception {
		File f = new File(tmp.getRoot(), "BS98JL.M20");
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(offset);
			byte[] page = new byte[2048];
			System.arraycopy(data, 0, page, 0, data.length);
			raf.write(page);
		}
		return f;
	}

	private static void sjis(ByteArrayOutputStream b, String s) throws Exception {
		b.write(s.getBytes(MainRunner.SJIS));
	}

	/**
	 * 237493945 is 0xE27DEB9, and the next page starts 0x800 bytes later, at 0xE27E6B9. The
	 * expected output lists only あい and うし, with the four bytes 78 56 34 12 printed as 12345678.
	 */
	@Test
	public void dumpHeadwordsPrintsRecordsOfEachPage() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		sjis(b, "あい");
		b.write(new byte[] { 0, 1, 0, 0x78, 0x56, 0x34, 0x12 });
		sjis(b, "いぬ");
		b.write(new byte[] { 0, 11, 0, 1, 0, 0, 0 });
		sjis(b, "うし");
		b.write(new byte[] { 0, 2, 0, 2, 0, 0, 0, 0 });
		sjis(b, "えび");
		b.write(new byte[] { 0, 3, 0, 3, 0, 0, 0 });
		page(237493945L, b.toByteArray());
		Result r = MainRunner.run(tmp.getRoot(), DumpHeadwords.class);
		assertEquals("page 0 offset=0xE27DEB9\n0\tあい\t0001 12345678\n1\tうし\t0002 00000002\npage 1 offset=0xE27E6B9\n",
				r.out());
	}

	@Test
	public void dumpBodyPrintsHeadwordAndBody() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] { 0x10, 0x31 });
		sjis(b, "犬");
		b.write(0x20);
		sjis(b, "\"m:kdj00000000001");
		byte[] data = new byte[200];
		System.arraycopy(b.toByteArray(), 0, data, 0, b.size());
		byte[] body = "いぬ".getBytes(MainRunner.SJIS);
		// The body starts at 6 + 0xb4 = 186, inside the 200-byte data array.
		System.arraycopy(body, 0, data, 6 + 0xb4, body.length);
		page(65434644L, data);
		Result r = MainRunner.run(tmp.getRoot(), DumpBody.class, new File(tmp.getRoot(), "BS98JL.M20").getPath());
		assertEquals("page 0\n0\t\"m:kdj00000000001\t犬\tいぬ\n", r.out());
	}
}
