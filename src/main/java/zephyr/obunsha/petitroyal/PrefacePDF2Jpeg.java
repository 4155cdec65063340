/*
 * Converts PDF pages to images through the inherited convert and overrides write to rename or
 * split particular pages. DIV_MAP is looked up by the output file name. A single name renames the
 * page. Several names cut the page into equal-width vertical strips, which are trimmed and written
 * left to right. Pages that are not in the map are written under their own name.
 */
package zephyr.obunsha.petitroyal;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

import zephyr.util.PDF2Jpeg;

public class PrefacePDF2Jpeg extends PDF2Jpeg {
	/**
	 * Maps a page's output file name to the names of the image files written in its place.
	 */
	private static final HashMap<String, String[]> DIV_MAP = new HashMap<String, String[]>();

	static {
		DIV_MAP.put("preface-1.jpg", new String[] {
				"preface-1.jpg"
		});
		DIV_MAP.put("preface-2.jpg", new String[] {
				"preface-2.jpg", "usage-1.jpg"
		});
		DIV_MAP.put("preface-3.jpg", new String[] {
				"usage-2.jpg", "usage-3.jpg"
		});
		DIV_MAP.put("preface-4.jpg", new String[] {
				"usage-4.jpg"
		});
	}

	@Override
	protected void write(BufferedImage bim, String type, File outputfile) throws Exception {
		final String orgname = outputfile.getName();
		final String[] newnames = DIV_MAP.get(orgname);

		if (newnames == null) {
			ImageIO.write(bim, OUTPUT_TYPE, outputfile);
			System.out.print(outputfile.getName() + " ");
		} else if (newnames.length == 1) {
			ImageIO.write(bim, OUTPUT_TYPE, new File(outputfile.getParentFile(), newnames[0]));
			System.out.print(newnames[0] + " ");
		} else if (newnames.length > 1) {
			// Each strip is the page width divided by the number of names; with a width of 1000
			// and two names, the strips start at x=0 and x=500, each 500 wide.
			final int partWidth = bim.getWidth() / newnames.length;
			int start = 0;

			for (int i = 0; i < newnames.length; i++) {
				int w = partWidth;
				if ((start + w) > bim.getWidth()) {
					w = bim.getWidth() - start;
				}
				BufferedImage partBim = bim.getSubimage(start, 0, w, bim.getHeight());
				partBim = trim(partBim);
				ImageIO.write(partBim, OUTPUT_TYPE, new File(outputfile.getParentFile(), newnames[i]));
				System.out.print(newnames[i] + " ");
				start += partWidth;
			}
		}
	}

	/**
	 * Only the PDF and output directory are required; dpi defaults to 200, startIdx to -1 and the
	 * prefix to null when omitted.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java PrefacePDF2Jpeg sample.pdf outDir [dpi] [startIdx] [outputPrefix]");
		} else {
			String pdfname = args[0];
			String outDir = args[1];
			int dpi = (args.length > 2) ? Integer.parseInt(args[2]) : 200;
			int startIdx = (args.length > 3) ? Integer.parseInt(args[3]) : -1;
			String outPrefix = (args.length > 4) ? args[4] : null;

			PrefacePDF2Jpeg app = new PrefacePDF2Jpeg();
			app.convert(pdfname, outDir, outPrefix, startIdx, dpi);
		}
	}
}
