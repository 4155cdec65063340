/*
 * Splits each rendered, trimmed page into left and right images and writes them as two BMP files
 * in place of one. The overridden write drops the rows above the darkest row near the top and cuts
 * the page at the darkest column near its centre. dropLineDot, a 1 mm band converted to pixels at
 * the rendering DPI, is removed past the top line and on both sides of the divider.
 */
package zephyr.util;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class PDF2MonoBMPDual extends PDF2MonoBMP{

	private static final int DROP_LINE_WIDTH = 1; // mm
	
	private final int dpi;
	private final int dropLineDot;
	/**
	 * Half-width, in pixels, of the window around the centre that is searched for the divider.
	 */
	private static final int FIND_SPAN = 50;
	
	
	PDF2MonoBMPDual(int dpi) {
		super();
		this.dpi = dpi;
		// mm2dot reads dpi, so dpi must be set first; at 200 dpi, 200 / 25.4 = 7.87, which
		// truncates to 7 dots.
		this.dropLineDot = mm2dot(DROP_LINE_WIDTH);
	}

	private int mm2dot(int mm){
		return (int)((mm * dpi) / 25.4);
	}
	
	private int verticalBlackNum(BufferedImage bim, int x){
		final int height = bim.getHeight();
		int nColor = 0;
		for (int y = 0; y < height; y++) {
			if (bim.getRGB(x, y) != WHITE)
				nColor++;
		}
		return nColor;
	}
		
	/**
	 * Scans columns from width/2 - 50 up to width/2 + 49, clamped to the image, and keeps the
	 * first column with the most non-white pixels. For a width of 2000 that is columns 950 to
	 * 1049. If every column is white, the centre is returned.
	 */
	private int findVerticalLine(BufferedImage bim){
		int x = bim.getWidth()/2;
		int maxColor = 0;
		int maxColorX = -1;
		int startx = Integer.max(0, x-FIND_SPAN);
		int endx = Integer.min(x+FIND_SPAN, bim.getWidth());
		for(x = startx; x < endx; ++x){
			int nColor = verticalBlackNum(bim, x);
			if( nColor > maxColor){
				maxColor = nColor;
				maxColorX = x;
			}
		}
		if( maxColorX >= 0 )
			return maxColorX;
		return bim.getWidth()/2;
	}
	

	private int horizontalBlackNum(BufferedImage bim, int y){
		final int width = bim.getWidth();
		int nColor = 0;
		for (int x = 0; x < width; x++) {
			if (bim.getRGB(x, y) != WHITE)
				nColor++;
		}
		return nColor;
	}
		
	/**
	 * Scans rows from 0 up to a fifth of the image width and keeps the first row with the most
	 * non-white pixels; if all are white, it returns 0.
	 */
	private int findHorizontalLine(BufferedImage bim){
		int y = bim.getHeight()/2;
		int maxColor = 0;
		int maxColorY = 0;
		int endy = bim.getWidth()/5;
		for(y = 0; y < endy; ++y){
			int nColor = horizontalBlackNum(bim, y);
			if( nColor > maxColor){
				maxColor = nColor;
				maxColorY = y;
			}
		}
		return maxColorY;
	}

	
	
	@Override
	protected void write(BufferedImage bim, String type, File outputfile) throws Exception {
		
		// Rows above topY, including the detected line and one band below it, are discarded from
		// both halves.
		int topY = findHorizontalLine(bim)+dropLineDot;
		int height = bim.getHeight() - topY;
				
		final int midX = findVerticalLine(bim);
		final int midXLeft = midX - dropLineDot;
		final int midXRight = midX + dropLineDot;
				 

		// With midX 1000 and dropLineDot 7, the left image covers columns 0 to 992 and the right
		// starts at 1007, so columns 993 to 1006 are dropped.
		BufferedImage left = bim.getSubimage(0, topY, midXLeft, height);
		// replace acts on every ".bmp" in the absolute path, not only on the suffix.
		File leftFile = new File( outputfile.getAbsolutePath().replace(".bmp", "a.bmp") );
		ImageIO.write(left, type, leftFile );

		BufferedImage right = bim.getSubimage(midXRight, topY, bim.getWidth()-midXRight, height);
		File rightFile = new File( outputfile.getAbsolutePath().replace(".bmp", "b.bmp") );
		ImageIO.write(right, type,  rightFile );
	}


	
	
	public static void main(String[] args) throws Exception {

		if (args.length < 2) {
			System.err.println("Usage: java PDF2MonoBMPDual sample.pdf outDir [dpi] [startPage] [endPage] [prefix] [startIdx]");
			return;
		}

		String pdfname = args[0];
		String outDir = args[1];

		int dpi = args.length > 2 ? Integer.parseInt(args[2]) : 200;
		int startPage = args.length > 3 ? Integer.parseInt(args[3]) : 1;
		int endPage = args.length > 4 ? Integer.parseInt(args[4]) : Integer.MAX_VALUE;
		String prefix =  (args.length > 5 && !args[5].equals("null")) ? args[5] : null;
		int startIdx =  args.length > 6 ? Integer.parseInt(args[6]) : 1;

		// The same dpi goes to the constructor for the millimetre conversion and to convert for
		// rendering, so the two agree.
		PDF2MonoBMPDual app = new PDF2MonoBMPDual(dpi);
		app.convert(pdfname, outDir, prefix, startIdx, dpi, startPage, endPage);
	}
	

}
