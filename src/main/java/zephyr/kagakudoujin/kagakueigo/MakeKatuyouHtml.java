/*
 * Converts a binary dictionary file into entries for a KatuyouWriter. loadValues first scans a
 * second binary file for numbered text records and stores them in valuesMap. load then splits the
 * main file on DELIM_K_ENTRY, and parse decodes each chunk's fields. parse looks up each entry's
 * text by its leading 4-character id and removes it from the map, so main must call loadValues
 * before load. After every entry has been added, main has the writer print the result.
 */
package zephyr.kagakudoujin.kagakueigo;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import zephyr.util.ZephyrUtil;

public class MakeKatuyouHtml {
	
	////////////////////////////////////////////////////
	
	private final KatuyouWriter kWriter;

	MakeKatuyouHtml(String[] args) {
		kWriter = new KatuyouWriter(args, 1);
	}
	
	////////////////////////////////////////////////////
	
	private String entry2txt(EntryData e) {
		return (e != null) ? e.txt : null;
	}

	private void parse(byte[] entry) {
		String id = Util.getString(entry, 0, 4);
		// Removing the value instead of just reading it means a second entry with the same id gets
		// null as its value.
		String value = valuesMap.remove(id);

		EntryData kana = Util.getData(entry, Util.DELIM_02, 0);

		// jp is searched after kana, but the later fields also start from kana's end, not jp's.
		// When kana is absent, every search starts at 0.
		EntryData jp = Util.getData(entry, Util.DELIM_03, (kana != null) ? kana.nextIndex : 0);
		int start = (kana != null) ? kana.nextIndex : 0;

		EntryData en = Util.getData(entry, Util.DELIM_ENG_TRANS, start);
		start = (en != null) ? en.nextIndex : start;

		String[] enWords = Util.getDataList(entry, Util.DELIM_EN_WORDS, start);
		String[] jpWords = Util.getDataList(entry, Util.DELIM_JP_WORDS, start);

		EntryData rel = Util.getData(entry, Util.DELIM_REL_WORDS, start);

		kWriter.addEntry(entry2txt(jp), entry2txt(kana), entry2txt(en), value, enWords, jpWords, entry2txt(rel));
	}

	private final HashMap<String, String> valuesMap = new HashMap<String, String>();

	private void loadValues(File file) throws Exception {
		byte[] buffer = FileLoader.loadBinary(file);
		if (buffer == null) {
			System.err.println(file.getAbsolutePath() + " の読み込みに失敗しました");
			System.exit(1);
		}

		byte[] DELIM_ID = new byte[] { 0x01, 0x08 };

		int start = 0x1200;
		for (;;) {
			start = Util.findData(buffer, start, buffer.length, DELIM_ID);
			if (start < 0)
				break;
			int index = start + DELIM_ID.length;
			// The length byte is signed, so values of 0x80 and above read as negative and are
			// rejected like zero or anything over 4. The scan then resumes just after the marker.
			int idlen = buffer[index];
			if (idlen <= 0 || idlen > 4) {
				start = index;
				continue;
			}
			// id
			String id;
			{
				index++;
				id = Util.getString(buffer, index, index + idlen);
				// A non-numeric id means the marker was a false match. Skipping only the marker
				// lets the search resume inside this record's bytes.
				if (!id.matches("[0-9]+")) {
					start = start + DELIM_ID.length;
					continue;
				}

				index += idlen;
			}
			// value
			String value;
			int txtlen;
			{
				index += 6; // fixed
				// len16bit + txt...
				txtlen = ((buffer[index] << 8) & 0xFF00) + (buffer[index + 1] & 0xFF);
				if (txtlen <= 0) {
					start = start + DELIM_ID.length;
					continue;
				}
				index += 2;
				value = Util.getString(buffer, index, index + txtlen);
			}
			{
				id = String.format("%04d", Integer.parseInt(id)); // normalize "1" -> "0001"
				valuesMap.put(id, value);
			}

			// Resume after the text just read, so its bytes are not rescanned for markers.
			start = index + txtlen;
		}
	}

	private void load(File file) throws Exception {
		LinkedList<byte[]> entries = FileLoader.load(file, Util.DELIM_K_ENTRY);
		for (byte[] entry : entries) {
			parse(entry);
		}
	}

	public static void main(String[] args) throws Exception {
		String filename1 = (args.length > 0) ? args[0] : "Dict\\katuyou\\DBSite\\DATA\\@f02003.dat";
		String filename2 = (args.length > 1) ? args[1] : "Dict\\katuyou\\DBSite\\DATA\\@Value.dat";
		File file = new File(filename1);
		System.err.println(file.getAbsolutePath() + " から取り込みます");
		ZephyrUtil.setShiftJisOuput();

		MakeKatuyouHtml app = new MakeKatuyouHtml(args);
		app.loadValues(new File(filename2));
		app.load(file);

		// 表示
		app.kWriter.out();

	}

}
