/*
 * Renders pages as binary images saved as BMP with no file name prefix by default. A row or column
 * counts as blank when at most a set fraction of its pixels are non-white, so small specks do not
 * stop the trim. The fraction and the trim margin come from the whiteRatio and margin system
 * properties.
 */
package zephyr.util;

import java.awt.image.BufferedImage;

import org.apache.pdfbox.rendering.ImageType;

public class PDF2MonoBMP extends PDF2Jpeg{

	/**
	 * Read once per instance from -DwhiteRatio, default 0.01; a value that is not a number throws
	 * during construction.
	 */
	private final double WHITE_RATIO = Double.parseDouble( System.getProperty("whiteRatio","0.01") );
	
	PDF2MonoBMP(){
		super(ImageType.BINARY, ".bmp",  "bmp", false);
		// Replaces the base margin of 10 with -Dmargin, default 20.
		TRIM_MARGIN = Integer.parseInt( System.getProperty("margin", "20") );
	}



	@Override
	protected boolean isWhiteHorizon(BufferedImage bim, int y) {
		int width = bim.getWidth();
		int nColor = 0;
		// The threshold is truncated: a width of 1700 at 0.01 gives 17, so a row with up to 17
		// dark pixels still counts as blank. A width under 100 gives 0, so any dark pixel counts
		// as content.
		int nThresh = (int)(WHITE_RATIO * width);
		for (int x = 0; x < width; x++) {
			if (bim.getRGB(x, y) != WHITE)
				nColor++;
		}
		if(nColor <= nThresh) return true;
		return false;
	}

	@Override
	protected boolean isWhiteVertical(BufferedImage bim, int x) {
		int height = bim.getHeight();
		int nColor = 0;
		// Same threshold rule, taken over the column height.
		int nThresh = (int)(WHITE_RATIO * height);
		for (int y = 0; y < height; y++) {
			if (bim.getRGB(x, y) != WHITE)
				nColor++;
		}
		if(nColor <= nThresh) return true;
		return false;	
	}
	
	public static void main(String[] args) throws Exception {

		if (args.length < 2) {
			System.err.println("Usage: java PDF2MonoBMP sample.pdf outDir [dpi] [startPage] [endPage] [prefix] [startIdx]");
			return;
		}

		String pdfname = args[0];
		String outDir = args[1];

		int dpi = args.length > 2 ? Integer.parseInt(args[2]) : 200;
		int startPage = args.length > 3 ? Integer.parseInt(args[3]) : 1;
		int endPage = args.length > 4 ? Integer.parseInt(args[4]) : Integer.MAX_VALUE;
		// The literal "null" means no prefix; with ADD_FILENAME_PREFIX false that becomes an empty
		// prefix, so files are named 1.bmp, 2.bmp and so on.
		String prefix =  (args.length > 5 && !args[5].equals("null")) ? args[5] : null;
		int startIdx =  args.length > 6 ? Integer.parseInt(args[6]) : 1;

		PDF2MonoBMP app = new PDF2MonoBMP();
		app.convert(pdfname, outDir, prefix, startIdx, dpi, startPage, endPage);
	}
	

}
