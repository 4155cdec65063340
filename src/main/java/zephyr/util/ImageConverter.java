/*
 * Converts every file with one image extension in a directory into another format with ImageIO,
 * optionally scaled by a percentage. The public convertDir resolves the directories. The private
 * convertDir creates the output directory, walks the sorted listing and hands each matching file
 * to convert. convert renames the file, repaints it on an opaque RGB canvas, scales it and writes
 * it. Progress goes to standard error.
 */
package zephyr.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ImageConverter {

	private final String inExt;
	private final String outExt;
	private final String inDotExt;
	private final String outDotExt;
	private final String DOT_EXT = ".";
	private final int scaling;
	private final boolean toUpper;
	private final boolean toLower;

	public ImageConverter(String inExt, String outExt){
		this(inExt, outExt, 100);
	}
	
	public ImageConverter(String inExt, String outExt, int scaling){
		// Extensions are stored lower-cased without a leading dot, so ".GIF" and "gif" both become
		// "gif" and match file names case-insensitively.
		this.inExt = dropDot(inExt).toLowerCase();
		this.outExt =  dropDot(outExt).toLowerCase();
		
		inDotExt = DOT_EXT + this.inExt;
		outDotExt = DOT_EXT + this.outExt;
		
		this.scaling = scaling;
		
		// The system properties upperName and lowerName set the case of output names; upperName
		// wins when both are "true".
		toUpper = "true".equals(System.getProperty("upperName"));
		toLower = "true".equals(System.getProperty("lowerName"));
	}
	
	private String dropDot(String txt){
		if(txt.startsWith(DOT_EXT)){
			return txt.substring(DOT_EXT.length());
		}
		return txt;
	}
	public static BufferedImage resize(BufferedImage image, int width, int height) {
	    BufferedImage thumb = new BufferedImage(width, height, image.getType());
	    thumb.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING),0, 0, width, height,null);
	    return thumb;
	}
	
	private void convert(File inFile, File outDir) throws Exception {
		String filename = inFile.getName();
		System.err.print(filename + " ");
		// The input suffix is cut by length and replaced, so "a.GIF" becomes "a.jpg".
		filename = filename.substring(0, filename.length() - inDotExt.length()) + outDotExt;
		if(toUpper) {
			filename = filename.toUpperCase();
		} else if(toLower) {
			filename = filename.toLowerCase();
		}
		
		
		File outFile = new File(outDir, filename);
			
		BufferedImage inImage = ImageIO.read(inFile);
		BufferedImage outImage = new BufferedImage(
			inImage.getWidth(),
			inImage.getHeight(),
			BufferedImage.TYPE_INT_RGB
			);
	
		Graphics2D off = outImage.createGraphics();
		// Painting onto a TYPE_INT_RGB canvas over white turns transparent pixels white, since
		// JPEG has no alpha.
		off.drawImage(inImage, 0, 0, Color.WHITE, null);

		if(scaling != 100) {
			// Percentages are integers, e.g. 50 on 640×480 gives 320×240; fractions are truncated.
			int width = scaling * outImage.getWidth() / 100;
			int height = scaling * outImage.getHeight() / 100;
			outImage = resize(outImage, width, height);
		}
		
		ImageIO.write(outImage, outExt, outFile);
	}

	private void convertDir(File inDir, File outDir) throws Exception {
		System.err.println("変換元：" + inDir.getAbsolutePath() + "\t" + inExt);
		System.err.println("変換先：" + outDir.getAbsolutePath() + "\t" + outExt);
		if(!outDir.exists()) {
			outDir.mkdirs();
		}

		String[] files = inDir.list();
		if(files == null) {
			System.err.println("ERROR: " + inDir + " is not a directory.");
			// A null listing means the input could not be listed as a directory, and the process
			// exits with status 1.
			System.exit(1);
		}
		Arrays.sort(files);
		for(String file: files) {
			if(file.toLowerCase().endsWith(inDotExt)) {
				convert(new File(inDir, file), outDir);
			}
		}
		System.err.println();
	}
	
	public void convertDir(String inDirName, String outDirName) throws Exception{
		File inDir = new File(inDirName);
		File outDir = new File(outDirName);

		convertDir(inDir, outDir);
	}
	
	public static void main(String[] args) throws Exception {
		if(args.length < 4) {
			System.err.println("Usage: java ImageConverter inDir inExt outDir outExt [scalling%]");
			return;
		}
		ImageConverter conv;
		if(args.length < 5){
			conv = new ImageConverter(args[1], args[3]);
		} else {
			conv = new ImageConverter(args[1], args[3], Integer.parseInt(args[4]));
		}
		conv.convertDir(args[0], args[2]);
	}

}
