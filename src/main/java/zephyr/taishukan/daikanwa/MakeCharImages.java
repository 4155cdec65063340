/*
 * Collects code points from dkw2ucs.txt and renders each one the font can display, black on white,
 * in a binary image. The font comes from the arguments, with IPA明朝 at size 50 as the default. Each
 * image is trimmed to its inked area padded to at least the font size, then written as a
 * five-hex-digit .bmp in the output directory (default i). Existing files are left alone, and a
 * running count is printed every 1000 images written.
 */
package zephyr.taishukan.daikanwa;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MakeCharImages {
	
	private final Font font;
	private final File outDir;

	MakeCharImages(String args[]) {
		String fontname = args.length > 0 ? args[0] : "IPA明朝";
		int fontsize = args.length > 1 ? Integer.parseInt(args[1]) : 50;
		font = new Font(fontname, Font.PLAIN, fontsize);
		outDir = new File(args.length > 2 ? args[2] : "i");
	}
	
	/**
	 * Leading zeros are dropped from the group: "U+04E00" gives "4E00", which is parsed as hex
	 * 0x4E00.
	 */
	private static final Pattern UNICODE = Pattern.compile("U\\+0*([0-9A-F]+)");
	
	/**
	 * Returns the distinct code points in ascending order, because the TreeSet removes duplicates
	 * and sorts them.
	 */
	private Integer[] usedUnicode() throws Exception {
		InputStream in = new FileInputStream(new File("dkw2ucs.txt"));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

		TreeSet<Integer> set = new TreeSet<>();

		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = UNICODE.matcher(line);
			while(m.find()) {
				int c = Integer.parseInt(m.group(1), 16);
				set.add(c);
			}
			// 行中に直接書かれた文字も追加
			for(int i = 0; i < line.length(); i++) {
				// Characters below U+0100 are not added, so the ASCII letters of "U+XXXX" notation
				// and other plain text are left out.
				int c = line.codePointAt(i);
				if(c >= 0x10000) {
					set.add(c);
					// A code point of U+10000 or above takes two chars, so the second one is
					// skipped.
					i++;
				} else if(c >= 0x100)
					set.add(c);
			}
		}
		br.close();
		System.err.println(set.size() + " chars");
		

		return set.toArray(new Integer[0]);
	}
	
	private BufferedImage stringToBufferedImage(String s) {
		// This 1x1 image only supplies a Graphics for measuring; empty bounds return null and the
		// caller skips that character.
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY);
		Graphics g = img.getGraphics();
		g.setFont(font);
		
		FontRenderContext frc = g.getFontMetrics().getFontRenderContext();
		Rectangle2D rect = font.getStringBounds(s, frc);
		g.dispose();
		
		if(rect.getWidth() <= 0. || rect.getHeight() <= 0.) {
			return null;
		}

		// Sizes are rounded up, so a width of 50.3 becomes 51. The string is drawn at x 0 with its
		// baseline at the ascent.
		img = new BufferedImage((int)Math.ceil(rect.getWidth()), (int)Math.ceil(rect.getHeight()),
				BufferedImage.TYPE_BYTE_BINARY);
		g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.black);
		g.setFont(font);

		FontMetrics fm = g.getFontMetrics();

		int x = 0;  
		int y = fm.getAscent();  
		g.drawString(s, x, y); 
		g.dispose();
		
		return img;
	}
	
	/**
	 * Crops to the inked rows and columns, then widens each dimension to at least the font size,
	 * centred and clamped to the image. With size 50 and ink in rows 20 to 40, the crop covers
	 * rows 6 up to 56, capped at the image height. lower and right end up exclusive.
	 */
	private BufferedImage trim(BufferedImage bim) {
		int width = bim.getWidth();
		int height = bim.getHeight();

		int upper = 0;
		for(; upper < height; upper++) {
			if(isWhiteHorizon(bim, upper) == false) {
				if(upper < 0) upper = 0;
				break;
			}
		}

		int lower = height - 1;
		// The scan stops above upper, so an image with only one inked row leaves lower equal to
		// upper with no increment, and its height before widening is 0.
		for(; lower > upper; lower--) {
			if(isWhiteHorizon(bim, lower) == false) {
				lower++;
				if(lower > height) lower = height;
				break;
			}
		}
		
		int left = 0;
		for(; left < width; left++) {
			if(isWhiteVertical(bim, left) == false) {
				if(left < 0) left = 0;
				break;
			}
		}

		int right = width - 1;
		for(; right > left; right--) {
			if(isWhiteVertical(bim, right) == false) {
				right++;
				if(right > width) right = width;
				break;
			}			
		}
		
		// 縦横がフォントサイズ未満なら拡張
		int h = lower - upper;
		if (h < font.getSize()) {
			upper -= (font.getSize() - h)/2;
			if(upper < 0) upper = 0;
			lower = upper + font.getSize();
			if(lower > bim.getHeight())
				lower = bim.getHeight();
		}
		   
		int w = right - left;
		if(w < font.getSize()) {
			left -= (font.getSize() - w) / 2;
			if(left < 0) left = 0;
			right = left + font.getSize();
			if(right > bim.getWidth())
				right = bim.getWidth();
		}
		
		return bim.getSubimage(left, upper, right - left, lower - upper);
	}
	
	/**
	 * getRGB returns opaque white as 0xFFFFFFFF, which is -1 as an int.
	 */
	private final int WHITE = -1;
	
	private boolean isWhiteHorizon(BufferedImage bim, int y) {
		int width = bim.getWidth();
		for(int x = 0; x < width; x++) {
			 if(bim.getRGB(x, y) != WHITE)
				 return false;
		}
		return true;
	}
	
	private boolean isWhiteVertical(BufferedImage bim, int x) {
		int height = bim.getHeight();
		for(int y = 0; y < height; y++) {
			 if(bim.getRGB(x, y) != WHITE)
				 return false;
		}
		return true;
	}
	
	private static final boolean OUTPUT_JIS = true;
	
	
	/**
	 * n counts only the files actually written. Characters the font cannot display, characters
	 * with empty bounds and files that already exist are all skipped.
	 */
	private void output() throws Exception {
		outDir.mkdirs();
	
		Integer[] usedCodes = usedUnicode();
		int n = 0;
		int[] value = new int[1];
		for(final Integer code: usedCodes) {
			if(font.canDisplay(code) == false) {
				continue;
			}
			
			value[0] = code;
			// The reused one-element array builds a string of one code point, which becomes a
			// surrogate pair at U+10000 and above.
			String s = new String(value, 0, 1);
			BufferedImage img = stringToBufferedImage(s);
			if(img == null) continue;
			
			// Example: 0x4E00 is written as 04E00.bmp and 0x20000 as 20000.bmp.
			File outFile = new File(outDir, String.format("%05X.bmp", code));
			if(outFile.exists()) continue;

			ImageIO.write(trim(img), "bmp", outFile);
			n++;
			
			if(n % 1000 == 0)
				System.out.print(n + " ");
		}
		System.out.println();
		System.out.println(n);
	}
	
	public static void main(String[] args) throws Exception {
		MakeCharImages app = new MakeCharImages(args);
		app.output();
	}

}
