/*
 * Decodes a byte record into a String, reading byte 0xE1 as the start of an escape sequence and
 * every other byte as text. A four-byte sequence can switch the text mode between ZENKAKU_START
 * and HANKAKU_START, insert "▷" and a newline, or start a run of extended characters that
 * outExtChars maps to Unicode up to the next 0xE1. Any other sequence has its first three bytes
 * looked up in tagMap and replaced with markup. Ordinary bytes collect in a Buffer that is flushed
 * into the result before each interruption, with a flag saying whether ZENKAKU_START mode is
 * current. Unmapped extended characters pile up in a static set shared by all calls, and
 * dumpUnknown prints them.
 */
package zephyr.sanshusha.accessdejp;

import java.util.HashMap;
import java.util.TreeSet;

/** 文字装飾タグ、特殊文字などのデコード
 *
 */

public class TagDecoder {
    
    /**
     * Maps escape sequences, packed big-endian with the escape byte first, to output text. An
     * empty value means the sequence is dropped from the output.
     */
    private static final HashMap<Integer, String> tagMap = new HashMap<>();
    private static final int ZENKAKU_START = 0xE1463830;
    private static final int HANKAKU_START = 0xE1463030;
    private static final int EXTCHAR_START = 0xE1463032;
    private static final int YOUREI_START = 0xE14C340A;
    /**
     * After this tag, decode also discards every byte up to the next escape byte.
     */
    private static final int WAKU_START = 0x00E1564C;  // 枠囲み開始
    static final String WAKU_START_TAG = "<WAKU_START/>";
    static final String WAKU_END_TAG = "<WAKU_END/>";
    static final String SECTION_TAG = "<SECTION/>";
    static final String SUBSECTION_TAG = "<SUBSECTION/>";
    
    static {
        tagMap.put(ZENKAKU_START, "");
        tagMap.put(HANKAKU_START, "");
        tagMap.put(EXTCHAR_START, "");
        
        tagMap.put(0x00E14231, "<b>"); //太字開始
        tagMap.put(0x00E14230, "</b>"); //太字終了
        tagMap.put(0x00E14931, "<i>"); //斜体開始
        tagMap.put(0x00E14930, "</i>"); //斜体終了
        tagMap.put(0x00E14C31, SECTION_TAG);
        tagMap.put(0x00E14C32, SUBSECTION_TAG);
        tagMap.put(0x00E14C33, "");
        tagMap.put(0x00E15332, "");
        tagMap.put(0x00E15333, "");
        tagMap.put(WAKU_START, WAKU_START_TAG); // 枠囲み開始
        tagMap.put(0x00E1566C, WAKU_END_TAG); // 枠囲み終了
        tagMap.put(0x00E17331, "<sub>"); // subタグ開始
        tagMap.put(0x00E17330, "</sub>"); // subタグ終了

    }
    
    /**
     * In HANKAKU_START mode, bytes 0xC0 to 0xFF are output as the Latin-1 character with the same
     * value.
     */
    private static final HashMap<Integer, String> uniMap = new HashMap<>();
    /**
     * Keys are either a single byte value or two bytes packed as (first << 8) + second; for
     * example, str2int("a!") gives (0x61 << 8) + 0x21 = 0x6121. outExtChars tries the two-byte key
     * first.
     */
    private static final HashMap<Integer, String> extChMap = new HashMap<>();
    /**
     * Static and sorted, so each unknown character is reported only once over all decode calls in
     * the process.
     */
    private static final TreeSet<Character> unknownExChar = new TreeSet<>();
    
    static {
        for (char c = '\u00C0'; c <= '\u00FF'; c++) uniMap.put((int)c, Character.toString(c));
        
        extChMap.put(33, "\u0301");
        extChMap.put(str2int("A~"), "\u00E0");
        extChMap.put(str2int("a!"), "\u00E1");
        extChMap.put(str2int("e!"), "\u00E9");
        extChMap.put(str2int("I!"), "\u026A\u0301"); // I!
        extChMap.put(0x9221, "\u026A\u0301");
        extChMap.put(str2int("i!"), "\u00ED");
        extChMap.put(str2int("o!"), "\u00F3");
        extChMap.put(str2int("u!"), "\u00FA");
        extChMap.put(0xE32E, "\u00F8\u0301");
        extChMap.put(165, "\u035C");
        extChMap.put(67, "\u00E7"); // C
        extChMap.put(69, "\u0259"); // E
        extChMap.put(103, "\u0261"); // g
        extChMap.put(73, "\u026A"); // I
        extChMap.put(78, "\u014B"); // N
        extChMap.put(79, "\u0254"); // O
        extChMap.put(83, "\u0283"); // S
        extChMap.put(89, "\u028F"); // Y
        extChMap.put(123, "\u0153"); // {
        extChMap.put(201, "\u02D0");
        extChMap.put(211, "\u025B");

        extChMap.put(0xD37E, "\u025B\u0300");
        extChMap.put(227, "\u00F8"); // \u00E3
        extChMap.put(231, "\u028A"); // \u00E7
        extChMap.put(218, "\u0301"); // accent
        extChMap.put(90, "\u0292"); // Z
        extChMap.put(97, "a"); // a
        extChMap.put(102, "f"); // f
        extChMap.put(112, "p"); // p
        extChMap.put(114, "r"); // r
        extChMap.put(115, "s"); // s
        extChMap.put(116, "t"); // t
        extChMap.put(121, "y"); // y

    }
     
    /**
     * Data bytes are compared against this value to find where escape sequences begin.
     */
    private static byte ESCAPE_BYTE =  Util.int2sbyte(0xE1);
    
    /**
     * Combines two bytes big-endian: 0x61 and 0x21 give 0x6121.
     */
    private static int bytes2int(byte b1, byte b2) {
        return (Util.sbyte2int(b1) << 8) + Util.sbyte2int(b2);
    }
    
    /**
     * Only strings that encode to exactly two bytes in the platform charset give a key; anything
     * else prints an error and returns -1.
     */
    private static int str2int(String str) {
        byte[] b = str.getBytes();
        if(b.length == 2) return bytes2int(b[0], b[1]);
        System.err.println("PROGRAM ERROR: " + str);
        return -1;
    }

    /**
     * Consumes extended characters from index i until it reaches an escape byte, and returns that
     * byte's index so decode reads it as the next sequence. Each step tries the two-byte key, then
     * the single byte, and otherwise appends the byte as a raw char. It always reads data[i+1], so
     * the run must end with an escape byte inside the array, or indexing runs past its end.
     */
    private static int outExtChars(StringBuffer sb, byte[] data, int i) {
        while(data[i] != ESCAPE_BYTE) {
            int b = Util.sbyte2int(data[i]);
            int c = (b << 8) + Util.sbyte2int(data[i+1]);
            String s = extChMap.get(c);
            if(s != null) {
                sb.append(s);
                i += 2;
            } else if((s = extChMap.get(b)) != null) {
                sb.append(s);
                i += 1;
            } else {
                // The char takes the byte's numeric value directly; no charset conversion is
                // applied.
                char ch = (char)b;
                sb.append(ch);
                if(unknownExChar.contains(ch) == false) {
                    unknownExChar.add(ch);
                    System.err.println("unknown extChar: " + ch
                            + String.format("\t%x %x %x", data[i-1], data[i], data[i+1]));
                    // Prints the text decoded so far on one line as context for the unknown
                    // character.
                    System.err.println("\t" + sb.toString().replace("\n", " "));
                }
                i += 1;
            }
        }
        return i;
    }

    /**
     * Decodes the first len bytes of data, starting in HANKAKU_START mode. Each escape byte reads
     * four bytes (i to i+3), even for three-byte tags, so an escape byte needs three more bytes
     * after it in the array.
     */
    String decode(byte[] data, int len) {
        Buffer buf = new Buffer();
        StringBuffer sb = new StringBuffer();
        int charSet = HANKAKU_START;
        
        int i = 0;
        while(i < len) {
            byte b = data[i];
            int k = Util.sbyte2int(b);
            int t;
            
            if(b ==  ESCAPE_BYTE) {
                // Packs the escape byte and the next three bytes big-endian into one int, matching
                // the four-byte constants.
                t = (Util.sbyte2int(data[i]) << 16) + (Util.sbyte2int(data[i+1]) << 8) + Util.sbyte2int(data[i+2]);
                t = (t << 8) + Util.sbyte2int(data[i+3]);
                switch(t) {
                case YOUREI_START:
                    // Each case flushes the buffer first, so text already read is rendered with
                    // the mode that was in effect when it was read, before charSet can change.
                    sb.append(buf.toString(charSet == ZENKAKU_START));
                    buf.clear();
                    sb.append("▷\n");
                    i += 4;
                    break;
                case ZENKAKU_START:
                    sb.append(buf.toString(charSet == ZENKAKU_START));
                    buf.clear();
                    charSet = t;
                    i += 4;
                    break;
                case HANKAKU_START:
                    sb.append(buf.toString(charSet == ZENKAKU_START));
                    buf.clear();
                    charSet = t;
                    i += 4;
                    break;
                case EXTCHAR_START:
                    sb.append(buf.toString(charSet == ZENKAKU_START));
                    buf.clear();
                    // Extended characters go straight into sb. The returned index points at the
                    // escape byte that ended the run.
                    i = outExtChars(sb, data, i + 4);
                    break;
                default:
                    // 先頭3バイトのタグ
                    t = t >>> 8;
                    // Only the top three bytes are kept for this lookup, so a matching tag
                    // consumes three bytes and the fourth byte is read as ordinary input.
                    String ts = tagMap.get(t);
                    if(ts != null) {
                        sb.append(buf.toString(charSet == ZENKAKU_START));
                        buf.clear();
                        i += 3;
                        if(t == WAKU_START) {
                            while(data[i] != ESCAPE_BYTE) i++;
                        } 
                        // The tag text goes into the just-cleared buffer rather than straight into
                        // sb, so it comes out ahead of the text buffered after it.
                        buf.add(ts);
                    } else {
                        // For an unknown sequence, only the escape byte is buffered; the three
                        // bytes after it are then processed as normal input.
                        buf.add(b);
                        i++;
                    }
                    break;
                }
            } else if(charSet == HANKAKU_START) {
                // Mapped bytes go directly into sb after a flush with the flag false, so the order
                // of buffered and direct text is kept.
                String s = uniMap.get(k);
                if(s != null) {
                    sb.append(buf.toString(false));
                    buf.clear();
                    sb.append(s);
                } else if(k == 183) { // \u00b7
                    sb.append(buf.toString(false));
                    buf.clear();
                    sb.append("\u00B7");
                } else {
                    buf.add(b);
                }
                i++;
            } else {
                // In ZENKAKU_START mode every non-escape byte is buffered.
                buf.add(b);
                i++;
            }
        }
        // Final flush for text left after the last escape sequence.
        sb.append(buf.toString(charSet == ZENKAKU_START));
        return sb.toString();
    }

    
    /**
     * Prints the collected unknown characters in sorted order on one line, and ends the line only
     * if there were any.
     */
    static void dumpUnknown() {
        for(char c: unknownExChar) System.err.print(c);
        if(unknownExChar.isEmpty() == false) System.err.println();
    }
}
