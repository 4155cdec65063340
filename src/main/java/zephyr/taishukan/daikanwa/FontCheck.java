/*
 * Prints each named font's name, then rows of sixteen marks showing whether the font can display
 * each code point from U+20000 to U+200FF: O for yes and a dot for no.
 */
package zephyr.taishukan.daikanwa;

import java.awt.Font;

public class FontCheck {
	private static void check(String fontname) {
		System.out.println(fontname);
		Font font = new Font(fontname, Font.PLAIN, 20);
		for (int c = 0x20000; c <= 0x200FF; c += 0x10) {
			System.out.printf("%05X", c);
			for (int i = 0; i < 0x10; i++) {
				if(font.canDisplay(c + i)) System.out.print(" O");
				else System.out.print(" .");
			}
			System.out.println();
		}
	}
	
	public static void main(String[] args) {
		check("花園明朝A Regular");
		check("花園明朝B Regular");
		check("NotoSansCJKjp-Light");
		check("MS Sans Serif");
		check("IPA P明朝");
		
	}

}
