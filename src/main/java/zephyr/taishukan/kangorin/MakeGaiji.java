/*
 * Turns square PNG glyph images in a directory into two XML files in the working directory.
 * Gaiji.xml holds each glyph as a 16x16 text bitmap, and GaijiMap.xml maps each glyph's code to a
 * Unicode value. Only files named by a letter A to C, three hex digits and a .png extension are
 * used, in sorted name order, and the first four name characters give the code. Each accepted
 * image takes the next value from a counter starting at UNICODE_START, so both files list glyphs
 * in the same order with matching values.
 */
package zephyr.taishukan.kangorin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.imageio.ImageIO;

import zephyr.util.ImageConverter;

public class MakeGaiji {
	private static final String RET = System.getProperty("line.separator");

	private static final int EBCODE_START = 0xA12C;
	private static final int UNICODE_START = 0xE000;
	/**
	 * Shared across all load calls and raised only after a glyph reaches both files, so a rejected
	 * non-square image uses no value.
	 */
	private int nextUnicode = UNICODE_START;

	private static final int GAIJI_SIZE = 16;

	private BufferedImage getImage(File file) throws Exception {
		BufferedImage inImage = ImageIO.read(file);
		// Non-square images give null, before the resize makes every image square.
		if (inImage.getWidth() != inImage.getHeight()) return null;
		return ImageConverter.resize(inImage, GAIJI_SIZE, GAIJI_SIZE);
	}

	private void load(File file, PrintWriter gaijiXml, PrintWriter gaijiMapXml)
			throws Exception {
		BufferedImage img = getImage(file);
		if (img == null) return;
		System.out.print(" " + file.getName());
		// For example, "a12c.png" gives the code "A12C".
		String code = file.getName().substring(0, 4).toUpperCase();
		StringBuilder sb = new StringBuilder();
		sb.append("<fontData ebcode=\"");
		sb.append(code);
		sb.append("\" unicode=\"");
		sb.append(String.format("%X", nextUnicode));
		sb.append("\">\n");
		// Each glyph is written as 16 rows of 16 characters, with '#' for an ink pixel: one more
		// opaque than transparent and darker than mid-grey.
		for (int y = 0; y < GAIJI_SIZE; y++) {
			for (int x = 0; x < GAIJI_SIZE; x++) {
				int argb = img.getRGB(x, y);
				boolean isBlack = (argb >>> 24) >= 0x80
						&& (argb >> 16 & 0xFF) + (argb >> 8 & 0xFF) + (argb & 0xFF) < 3 * 0x80;
				if (isBlack) {
					sb.append("#");
				} else {
					sb.append(" ");
				}
			}
			sb.append(RET);
		}
		sb.append("</fontData>");
		gaijiXml.println(sb.toString());

		gaijiMapXml.printf("<gaijiMap unicode=\"#x%X\" ebcode=\"%s\"/>\n",
				nextUnicode, code);
		nextUnicode++;
	}

	private void load(String dirName) throws Exception {
		File dir = new File(dirName);
		String[] names = dir.list();
		Arrays.sort(names);
		PrintWriter gaijiXml = new PrintWriter("Gaiji.xml");
		gaijiXml.println("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>");
		gaijiXml.println("<gaijiData xml:space=\"preserve\">");
		// The font set states EBCODE_START as its start, while each fontData carries the code
		// taken from its own file name.
		gaijiXml.printf("<fontSet size=\"%dX%d\" start=\"%X\">\n",
				GAIJI_SIZE, GAIJI_SIZE, EBCODE_START);

		PrintWriter gaijiMapXml = new PrintWriter("GaijiMap.xml");
		gaijiMapXml.println("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>");
		gaijiMapXml.println("<gaijiSet>");
		for (String name : names) {
			// Letters in the pattern match either case, so "A12C.PNG" and "a12c.png" are both
			// accepted.
			if (name.matches("[ABCabc][0-9A-Fa-f]{3}\\.[Pp][Nn][Gg]")) {
				load(new File(dir, name),
						gaijiXml, gaijiMapXml);
			}
		}

		// Closing tags are written only after every glyph, so both files are well-formed only if
		// the loop finishes.
		gaijiXml.println("</fontSet>");
		gaijiXml.println("</gaijiData>");
		gaijiXml.close();
		gaijiMapXml.println("</gaijiSet>");
		gaijiMapXml.close();
	}

	public static void main(String[] args) throws Exception {
		String dirName = args.length > 0 ? args[0]
				: "C:\\Program Files\\LogoVista\\LVEDBRSR\\DIC\\NKGORIN2\\Gaijitemp";
		MakeGaiji app = new MakeGaiji();
		app.load(dirName);
	}
}
