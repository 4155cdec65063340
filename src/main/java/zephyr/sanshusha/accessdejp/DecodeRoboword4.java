/*
 * Turns an encoded binary dictionary into one HTML page on standard output. loadDic reads the
 * header for the body size, then reads length-prefixed entry blocks; decode expands each block
 * byte by byte into outBuf, tagDecoder turns the bytes into tagged text, and htmlFormat wraps it
 * as a dt/dd pair while recording headword forms in dtIdMap. Entries are held in bodyTxt until
 * every entry is read, because addRef can only link a word to an entry once dtIdMap is complete;
 * dropTags then strips leftover markers before printing.
 */
package zephyr.sanshusha.accessdejp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class DecodeRoboword4 {
	private final TagDecoder tagDecoder = new TagDecoder();

	/**
	 * Copies length bytes starting start bytes back from the end of the output, with lenoff and
	 * stoff adding to the decoded operands; with 10 bytes out and start 4, copying begins at
	 * position 6, and because each copied byte is added before the next is read, a length above
	 * start repeats the run. It always returns 2 so the caller steps over both operand bytes.
	 */
	private int decodeByLZ(byte[] inData, int index, int lenoff, int stoff,
	    Buffer outBuf) {
		int length = Table2.decode(Util.sbyte2int(inData[index + 1])) + lenoff;
		int start = Table2.decode(Util.sbyte2int(inData[index + 2])) + stoff;
		int outbase = outBuf.length() - start;
		// A negative base points before this entry's first output byte, since outBuf is cleared
		// per entry; nothing is copied but the operands are still consumed.
		if (outbase < 0) {
			System.err.println("ignore outbase=" + outbase);
			return 2;
		}
		for (int i = 0; i < length; ++i) {
			int v = Util.sbyte2int(outBuf.data[outbase + i]);
			outBuf.add((byte) v);
		}
		return 2;
	}

	/*
	 * TODO: think about LZ usage. (1) memory address limit (-,+) (2) Zone
	 * starting point from html tags
	 */
	private int decodeByte(byte[] inData, int index, Buffer outBuf) {
		int unsignedByte = Util.sbyte2int(inData[index]);
		int code = Table1.decode(unsignedByte);
		if (code > 0) {
			outBuf.add((byte) code);
			return 0;
		}

		int skip = 0;
		switch (unsignedByte) {
		case 0x23: // '#'
			outBuf.add(outBuf.getLeftByte(2, 0));
			break;
		case 0xa6:
		case 0xb1:
		case 0xf1:
			outBuf.add(inData[index]);
			break;
		case 0x25: // '%'
		case 0x26: // '&'
		case 0x32: // '2'
		case 0x39: // '9'
		case 0xcb:
			outBuf.add(inData[index]);
			break;
		case 0x6f: // 'o'
			skip = decodeByLZ(inData, index, 0, -2, outBuf);
			break;
		case 0x29: // ')'
			skip = decodeByLZ(inData, index, 0, -1, outBuf);
			break;
		case 0x3d: // '='
		{
			byte d = outBuf.getLeftByte(1, 0);
			outBuf.add(d);
			outBuf.add(d);
			outBuf.add(d);
			break;
		}
		case 0x42: // 'B'
			outBuf.add(outBuf.getLeftByte(1, -1));
			break;
		case 0x48: // 'H'
			outBuf.add(outBuf.getLeftByte(1, -3));
			break;
		case 0x4a: // 'J'
		{
			byte d = outBuf.getLeftByte(1, 0);
			outBuf.add(d);
			outBuf.add(d);
			break;
		}
		case 0x78: // 'x'
			skip = decodeByLZ(inData, index, 0, 0, outBuf);
			break;
		case 0xca:
			outBuf.add(outBuf.getLeftByte(1, 2));
			break;
		case 0x3e: // '>'
			outBuf.add(outBuf.getLeftByte(1, 3));
			break;
		case 0xa3:
			outBuf.add(outBuf.getLeftByte(1, 0));
			break;
		case 0xe9: // 'é'
			outBuf.add(outBuf.getLeftByte(1, -2));
			break;
		case 0xe2: {
			outBuf.add(outBuf.getLeftByte(1, 0));
			break;
		}
		case 0xde: {
			outBuf.add(outBuf.getLeftByte(1, 1));
			break;
		}
		case 0xeb:
			skip = decodeByLZ(inData, index, 1, 0, outBuf);
			break;
		case 0xed:
			// When the next byte is 0xCA both bytes become one newline, which htmlFormat later
			// uses to split paragraphs; otherwise the last output byte is removed.
			if (Util.sbyte2int(inData[index + 1]) == 0xCA) {
				outBuf.add((byte) 0x0a);
				skip = 1;
			} else {
				outBuf.deleteLast();
			}
			break;
		case 0xe0:
		case 0xe1:
		{
			outBuf.add(inData[index]);
			break;
		}
		default:
			// Unknown bytes add nothing to the output, and decoding goes on with the next byte.
			System.err.println("unknown byte: "
			    + String.format("0x%X=%d", unsignedByte, unsignedByte));
		}
		return skip;
	}

	private void decode(byte[] inData, int datalen, Buffer outBuf) {
		for (int i = 0; i < datalen; ++i) {
			int nSkip = decodeByte(inData, i, outBuf);
			if (nSkip > 0) {
				// Together with the loop's own increment this steps past the operand bytes, so
				// they are never decoded as opcodes.
				i += nSkip;
			}
		}
	}

	private int parseHeader(BinaryFile bin) throws Exception {
		int bodyAddress, indexAddress, nSkip;
		// The body address is read after 896 bytes and the index address 20 bytes later; the 924
		// bytes consumed by then are subtracted to reach the body, so a body address of 1000 skips
		// 76 more bytes.
		bin.skip(896);

		bodyAddress = bin.readInt(); // 0x380
		bin.skip(20);
		indexAddress = bin.readInt(); // 0x398
		nSkip = bodyAddress - (896 + 4 + 20 + 4);
		if (nSkip > 0)
			bin.skip(nSkip);
		// The distance from body to index is the body's byte count, which loadDic counts down.
		return indexAddress - bodyAddress;
	}

	private static final Pattern SINGLE = Pattern
	    .compile("^<b>((<sub>.+?</sub> *)?(.+?))</b>　?");

	private static final String LINE_REGEXP = "[^\n]+";
	private static final Pattern LINE = Pattern.compile(LINE_REGEXP);

	/**
	 * Group 2 is the text after an ellipsis or a full-width bracketed part, up to the next ［ or 〈.
	 */
	private static final String MIDASHI_REGEXP = "(…|…?［.+?］)([^［〈]+)";
	private static final Pattern MIDASHI = Pattern.compile(MIDASHI_REGEXP);

	private String makeHyokiKey(String key) {
		return "<key type=\"表記\">" + key + "</key>";
	}

	private String makeKey(String key) {
		return makeHyokiKey(key);
	}

	private static final String MORPH_REGEXP = "<p>(.+?)</p>";
	private static final Pattern MORPH = Pattern.compile(MORPH_REGEXP);

	/**
	 * Rebuilds the paragraphs between the table start marker and the next end marker: a column
	 * starting with （ opens a paragraph at indent 2, one starting with · opens one at indent 3
	 * with a middle dot, and later columns are joined with " / " from the second on, so （1）, a, b
	 * becomes "（1） a / b". The text is returned unchanged when either marker is missing.
	 */
	private String fixMorphTable(String txt) {
		/* 活用表 */
		final String TABLE_START = "<p>◆活用表<SUBSECTION/></p>";
		final String TABLE_END = "<SECTION/></p>";
		int idx = txt.indexOf(TABLE_START);
		if (idx < 0)
			return txt;
		idx += TABLE_START.length();
		int idx2 = txt.indexOf(TABLE_END, idx);
		if (idx2 < 0)
			return txt;
		idx2 += TABLE_END.length();
		StringBuffer sb = new StringBuffer();
		sb.append(txt.substring(0, idx));
		sb.append("<indent val=\"2\"><p>");
		String tabletxt = txt.substring(idx, idx2);
		Matcher m = MORPH.matcher(tabletxt);
		boolean bFirst = true;
		int k = 0;
		int nent = 0, indent = 2;
		while (m.find()) {
			String column = m.group(1);
			if (bFirst) {
				bFirst = false;
			} else if (column.startsWith("（")) {
				if (indent == 2) {
					sb.append("</p><p>");
				} else {
					sb.append("</p><indent val=\"2\"><p>");
					indent = 2;
				}
				nent = 0;
			} else if (column.startsWith("·")) {
				sb.append("</p><indent val=\"3\"><p>");
				indent = 3;
				nent = 0;
				column = "・" + column.substring(1);
			} else {
				++nent;
			}
			if (nent >= 2) {
				sb.append(" / ");
			}
			sb.append(column);
			if (nent == 0) {
				sb.append(" ");
			}
			k = m.end();
		}
		if (k < tabletxt.length()) {
			sb.append(tabletxt.substring(k));
		}
		sb.append("</p>");
		sb.append("<indent val=\"1\">");
		sb.append(txt.substring(idx2));
		return sb.toString();
	}

	private String fixMarks(String line) {
		final String[][] replaces = new String[][] { 
				{ "’", "'" }, 
				{ "（（", "《" },
		    { "））", "》" }, 
		    { "《英）", "（英 " }, 
		    { "…", "･･･" }, 
		    { "\uFFFD", "･" },
		    { "/（", " / （" } 
		    }; 
		final String[][] regReplaces = new String[][] {
		    { "([\\.,;:!])([^ \\.])", "$1 $2" }
		};
		return ZephyrUtil.sed(line, replaces, regReplaces);
	}

	/**
	 * Maps headword forms to entry indices; a later entry with the same form replaces the earlier
	 * one.
	 */
	private final HashMap<String, Integer> dtIdMap = new HashMap<String, Integer>();
	private static final String REF_REGEXP = "＜([^「]+?)「";

	/**
	 * A trailing * or （*） is removed, or else a leading <sub> part; the form is then also stored
	 * without · and then without |, so "ab·c|d" registers "ab·c|d", "abc|d" and "abcd".
	 */
	private void addDtId(String dt, int idx) {
		if (dt.endsWith("*")) {
			dt = dt.substring(0, dt.length() - 1);
		} else if (dt.endsWith("（*）")) {
			dt = dt.substring(0, dt.length() - 3);
		} else if (dt.startsWith("<sub>")) {
			int i = dt.indexOf("</sub>");
			dt = dt.substring(i + 6).trim();
		}
		dtIdMap.put(dt, idx);
		String dt2 = dt.replace("·", "");
		if (!dt2.equals(dt)) {
			dtIdMap.put(dt2, idx);
		}
		String dt3 = dt2.replace("|", "");
		if (!dt3.equals(dt2)) {
			dtIdMap.put(dt3, idx);
		}
	}

	/**
	 * Falls back to the word without | and returns -1 when neither form is known.
	 */
	private int getDtId(String word) {
		Integer idx = dtIdMap.get(word);
		if (idx != null) {
			return idx.intValue();
		}
		String word2 = word.replace("|", "");
		if (!word2.equals(word)) {
			idx = dtIdMap.get(word2);
			if (idx != null) {
				return idx.intValue();
			}
		}
		return -1;
	}

	/**
	 * Lines that do not begin with a bold headword are returned unchanged. Otherwise the dt
	 * carries the entry index as id, each newline-separated piece of the definition becomes a <p>,
	 * and for isdejp an indent tag is written only when the level changes.
	 */
	private String htmlFormat(String line, int idx, boolean isdejp) {
		Matcher m = SINGLE.matcher(line);
		if (!m.find()) {
			return line;
		}

		String dt = m.group(1);
		String dd = line.substring(m.end());

		String key = "";
		// A reading key is added only when the headword has a <sub> part.
		if (m.group(2) != null) { // <sub>reading</sub>
			key += makeKey(m.group(3));
		}
		m = MIDASHI.matcher(dt);
		if (m.find()) {
			key += makeKey(m.group(2));
		}

		line = "<dt id=\"" + idx + "\">" + dt + "</dt>" + key + "<dd>";
		addDtId(dt, idx);

		dd = fixMarks(dd);
		m = LINE.matcher(dd);
		int indent = 1;
		while (m.find()) {
			String txt = m.group();
			if (isdejp) {
				// Lowercasing lets capitalised words count, but letters outside a to z, such as
				// umlauts, fall to indent 1.
				char c = Character.toLowerCase(txt.charAt(0));
				if (('a' <= c && c <= 'z') || txt.startsWith("<i>")
				    || txt.startsWith("▷")) {
					if (indent != 2) {
						line += "<indent val=\"2\">";
						indent = 2;
					}
				} else {
					if (indent != 1) {
						line += "<indent val=\"1\">";
						indent = 1;
					}
				}
			}
			line += "<p>" + txt + "</p>";
		}
		line = fixMorphTable(line);

		return line + "</dd>";
	}

	private static final Pattern REF = Pattern.compile(REF_REGEXP);
	private static final String PART_REGEXP = "（([^の）]+?)の.+?）";
	private static final Pattern PART = Pattern.compile(PART_REGEXP);
	private static final String REL_REGEXP = "←([a-zA-ZäöüßÄÖÜ]+)";
	private static final Pattern REL = Pattern.compile(REL_REGEXP);
	private static final String DEWORD_REGEXP = "([a-zA-ZäöüßÄÖÜ\\|]+)";
	private static final Pattern DEWORD = Pattern.compile(DEWORD_REGEXP);

	/**
	 * Wraps group 1 of each match in a link to its entry when getDtId knows it; for example
	 * "＜Abc「" with Abc at index 12 becomes "＜<a href="#12">Abc</a>「". i stays 0 when no link was
	 * made, and the line is then returned as is.
	 */
	private String addHref(String line, Pattern p) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		Matcher m = p.matcher(line);
		while (m.find()) {
			String key = m.group(1);
			int idx = getDtId(key);
			if (idx >= 0) {
				sb.append(line.substring(i, m.start(1)));
				sb.append(String.format("<a href=\"#%d\">%s</a>", idx, key));
				i = m.end(1);
			}
		}
		if (i == 0)
			return line; // not modified
		if (i < line.length()) {
			sb.append(line.substring(i));
		}
		return sb.toString();
	}

	private String addRef(String line) {
		line = addHref(line, REF);
		line = addHref(line, PART);
		line = addHref(line, REL);
		final String KANREN_START = "◆関連語<SUBSECTION/></p><indent val=\"2\"><p>";
		int idx = line.indexOf(KANREN_START);
		// Inside the related-words block, every run of Latin letters, umlauts and | in its first
		// paragraph is linked as well.
		if (idx > 0) {
			idx += KANREN_START.length();
			int idx2 = line.indexOf("</p>", idx);
			String sub = addHref(line.substring(idx, idx2), DEWORD);
			line = line.substring(0, idx) + sub + line.substring(idx2);
		}
		return line;
	}

	private String dropTags(String line) {
		String[][] replaces = new String[][] { 
				{ "<SECTION/>", "" },
				{ "<SUBSECTION/>", ""}, 
				{ "<WAKU_START/>", "" }, 
				{ "<WAKU_END/>", "" }, 
				{ "<p></p>", "" }, 
				{ "<b></b>", "" }
				};
		return ZephyrUtil.sed(line, replaces, null);
	}

	private void loadDic(String inFile) throws Exception {
		BinaryFile bin = new BinaryFile(inFile);
		byte[] inData = new byte[Buffer.BUFSIZE];
		Buffer outBuf = new Buffer();
		// Only a file name ending in sansygj.dic switches htmlFormat to its two-level indenting.
		final boolean isdejp = inFile.endsWith("sansygj.dic");

		int remain = parseHeader(bin);
		int idx = 0;
		LinkedList<String> bodyTxt = new LinkedList<String>();
		while (remain > 0) {
			// Each entry block is one skipped byte, a four-byte size and 12 more skipped bytes
			// before its data, so a size of 300 takes 317 bytes off remain.
			bin.skip(1);
			int indexVol = bin.readInt();
			bin.skip(12);

			/* stop at an empty or oversized entry */
			if (indexVol <= 0 || indexVol > inData.length) {
				System.err.println("indexVol=" + indexVol);
				break;
			}

			bin.read(inData, indexVol);
			remain -= 4 + 1 + 12 + indexVol;
			decode(inData, indexVol, outBuf);
			String line = tagDecoder.decode(outBuf.data, outBuf.length());
			// Clearing per entry keeps back-references within the entry being decoded.
			outBuf.clear();
			bodyTxt.add(htmlFormat(line, idx, isdejp));
			++idx;
			if (idx % 1000 == 0)
				System.err.print(".");
		}
		bin.close();

		System.out.println("<html><body>");
		// Links are added only now, after dtIdMap holds every entry, so forward references resolve
		// too.
		for (String line : bodyTxt) {
			System.out.println(dropTags(addRef(line)));
		}
		System.out.println("</body></html>");

		System.err.println();
		System.err.println("done. " + idx + " entries");
		TagDecoder.dumpUnknown();
	}

	public static void main(String[] args) {
		if (args.length > 0) {
			DecodeRoboword4 app = new DecodeRoboword4();
			try {
				ZephyrUtil.setUTF8Ouput();
				app.loadDic(args[0]);
			} catch (Exception e) {
				e.printStackTrace();
				// Exits with status 1 on any failure, so a script can detect it.
				System.exit(1);
			}
		} else {
			System.err.println("Usage: java EncodeRoboWord4 SOME_DIR/robo4_file.dic");
		}
	}
}
