/*
 * Renders pages of a PDF with PDFBox into images, trims blank borders from each, and writes one
 * file per page into an output directory. convert loads the document, renders each page in the
 * requested range at the given DPI, builds a file name from a prefix and a running index, calls
 * trim and then write. Subclasses pick the image type, suffix and format through the four-argument
 * constructor, and override isWhiteHorizon, isWhiteVertical or write to change what counts as
 * blank and how a page is saved. TRIM_MARGIN is an instance field read on each page, so a subclass
 * constructor may replace it.
 */
package zephyr.util;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PDF2Jpeg {

	// トリム後に残す余白のピクセル数
	protected int TRIM_MARGIN = 10;
	/**
	 * Colour model handed to renderImageWithDPI for every page.
	 */
	private final ImageType IMAGE_TYPE;
	/**
	 * Suffix appended to every output file name.
	 */
	private final String FILE_POSTFIX;
	/**
	 * Format name handed to ImageIO.write.
	 */
	protected final String OUTPUT_TYPE;
	/**
	 * When true and no prefix is given, the prefix comes from the PDF file name; when false, a
	 * missing prefix becomes empty.
	 */
	private final boolean ADD_FILENAME_PREFIX;
	
	/**
	 * getRGB returns packed ARGB, so only opaque pure white equals this value; any other pixel,
	 * even near-white, counts as content in this class's scans.
	 */
	protected static final int WHITE = 0xffffffff;
	
	
	/**
	 * RGB rendering saved as JPEG with a file name prefix; this constructor does not set the
	 * sun.java2d.cmm property.
	 */
	protected PDF2Jpeg(){
		IMAGE_TYPE = ImageType.RGB;
		FILE_POSTFIX = ".jpg";
		OUTPUT_TYPE = "jpeg";
		ADD_FILENAME_PREFIX = true;
	}
	
	protected PDF2Jpeg(ImageType imageType, String filePostfix, String outputType, boolean addFilenamePrefix) {
		IMAGE_TYPE = imageType;
		FILE_POSTFIX = filePostfix; 
		OUTPUT_TYPE = outputType;
		ADD_FILENAME_PREFIX = addFilenamePrefix;
		// A JVM-wide system property that selects the colour management provider used by Java2D.
		System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
	}

	/**
	 * startPage and endPage are 1-based and inclusive, and the loop also stops at the document's
	 * last page. A missing source file only prints to stderr and returns. Numbering follows
	 * startIdx, not the page number: prefix "doc", startIdx 1 and pages 3 to 4 give doc1.jpg and
	 * doc2.jpg.
	 */
	protected void convert(String pdfname, String outDirname, String outPrefix, int startIdx, int dpi, int startPage, int endPage) throws Exception {	
		File sourceFile = new File(pdfname);
		if( !sourceFile.exists() ) {
			System.err.println(pdfname + " \u304c\u3042\u308a\u307e\u305b\u3093");
			return;
		}

		if( ADD_FILENAME_PREFIX ){
			if (outPrefix == null) {
				outPrefix = sourceFile.getName();
				// Drops the last four characters, so "book.pdf" gives "book"; a name shorter than
				// four characters throws StringIndexOutOfBoundsException.
				outPrefix = outPrefix.substring(0, outPrefix.length() - 4);
			}
		}else{
			if(outPrefix == null)
				outPrefix = "";
		}		

		
		File outDir = new File(outDirname);
		if( !outDir.exists() )
			outDir.mkdirs();

		System.out.println(pdfname + " \u5909\u63db\u958b\u59cb");
		PDDocument document = PDDocument.load( sourceFile );

		PDFRenderer pdfRenderer = new PDFRenderer(document);
		int pageNo = startIdx;
		for (int i = startPage - 1; i < document.getNumberOfPages() && i < endPage; i++) {
		    BufferedImage bim = pdfRenderer.renderImageWithDPI(
		      i, dpi, IMAGE_TYPE);

		    String outname;
		    // A negative startIdx drops the number only when the whole document has at most one
		    // page; a longer document is still numbered, starting from startIdx itself.
		    if( startIdx < 0 && document.getNumberOfPages() <= 1 )
		    	outname = outPrefix + FILE_POSTFIX;
		    else
		    	outname = outPrefix + pageNo + FILE_POSTFIX;
		    File outputfile = new File(outDir, outname);

		    // Trimming happens before write, so an overriding write receives the trimmed image.
		    bim = trim(bim, TRIM_MARGIN);
		    
		    write(bim, OUTPUT_TYPE, outputfile);
		    pageNo++;
		}
		document.close();
		// write prints file names without a newline; this ends that line.
		System.out.println();
		System.out.println(pdfname + " \u5909\u63db\u7d42\u4e86");

	}
	

	/**
	 * Writes with the format in OUTPUT_TYPE and echoes the file name on the current console line.
	 */
	protected void write(BufferedImage bim, String type, File outputfile) throws Exception {
		ImageIO.write(bim, OUTPUT_TYPE, outputfile);
		System.out.print(outputfile.getName() + " ");
	}

	
	/**
	 * Converts the whole document: Integer.MAX_VALUE as endPage leaves the page count as the only
	 * bound.
	 */
	protected void convert(String pdfname, String outDirname, String outPrefix, int startIdx, int dpi) throws Exception {		
		convert(pdfname, outDirname, outPrefix, startIdx, dpi, 1, Integer.MAX_VALUE);
	}

	/**
	 * 白の部分をトリムする
	 */
	public BufferedImage trim( BufferedImage bim, int margin ){

		// Rows are scanned from the top and then from the bottom, columns from the left and then
		// from the right. Each probe goes through isWhiteHorizon or isWhiteVertical, so an
		// override changes what is trimmed.
		int width = bim.getWidth();
		int height = bim.getHeight();

		int y_top;
		int y_bot;
		int x_top;
		int x_bot;

		// Once content is found, each edge moves outward by margin. Top and left stop at 0, bottom
		// and right, which end up exclusive, at the image size. A blank page is kept whole.
		for( y_top = 0; y_top < height; y_top++ ){

			if( ! isWhiteHorizon(bim, y_top) ){
				y_top -= margin;
				if( y_top < 0 ) y_top = 0;
				break;
			}
		}
		// Every row is blank, so the columns are never scanned.
		if( y_top == height ) return bim;

		for( y_bot = height-1; y_bot > y_top; y_bot-- ){

			if( ! isWhiteHorizon(bim, y_bot) ){
				y_bot += margin + 1;
				if( y_bot > height ) y_bot = height;
				break;
			}
		}

		// Columns are tested over the full image height, not only over the rows kept above.
		for( x_top = 0; x_top < width; x_top++ ){

			if( ! isWhiteVertical(bim, x_top) ){
				x_top -= margin;
				if( x_top < 0 ) x_top = 0;
				break;
			}
		}

		for( x_bot = width-1; x_bot > x_top; x_bot-- ){

			if( ! isWhiteVertical(bim, x_bot) ){
				x_bot += margin + 1;
				if( x_bot > width ) x_bot = width;
				break;
			}
		}

		// With height 1000, first content row 100, last content row 899 and margin 10, y_top is 90
		// and y_bot is 910, so 820 rows are kept.
		return bim.getSubimage(x_top, y_top, x_bot-x_top, y_bot-y_top);

	}

	/**
	 * Uses the instance margin, which a subclass may have changed.
	 */
	public BufferedImage trim( BufferedImage bim ){
		return trim(bim, TRIM_MARGIN);
	}

	/**
	 * True only when every pixel in row y equals WHITE; stops at the first one that differs.
	 */
	protected boolean isWhiteHorizon(BufferedImage bim, int y) {
		int width = bim.getWidth();
		for (int x = 0; x < width; x++) {
			if (bim.getRGB(x, y) != WHITE)
				return false;
		}
		return true;
	}

	/**
	 * Column counterpart of isWhiteHorizon.
	 */
	protected boolean isWhiteVertical(BufferedImage bim, int x) {
		int height = bim.getHeight();
		for (int y = 0; y < height; y++) {
			if (bim.getRGB(x, y) != WHITE)
				return false;
		}
		return true;	
	}

	/**
	 * dpi defaults to 200, and startIdx to -1 so that a one-page PDF gives a file name with no
	 * number; with no prefix argument, the name is taken from the PDF.
	 */
	public static void main(String[] args) throws Exception {	

		if (args.length < 2) {
			System.err.println("Usage: java PDF2Jpeg sample.pdf outDir [dpi] [startIdx] [outputPrefix]");
			return;
		}

		String pdfname = args[0];
		String outDir = args[1];

		int dpi = args.length > 2 ? Integer.parseInt(args[2]) : 200;
		int startIdx = args.length > 3 ? Integer.parseInt(args[3]) : -1;
		String outPrefix = args.length > 4 ? args[4] : null;

		PDF2Jpeg app = new PDF2Jpeg();
		app.convert(pdfname, outDir, outPrefix, startIdx, dpi);
	}

}
