/*
 * Converts every file in a directory of SVG drawings into a one-bit BMP with the same base name in
 * an output directory. Each file is first rasterized by the Batik PNG transcoder into one shared
 * temporary PNG at a fixed square size. That PNG is then read back, redrawn onto a binary image
 * and written out. The command line gives the input directory, the output directory and the pixel
 * size, defaulting to "svg", "s" and 50.
 */
package zephyr.taishukan.daikanwa;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;

public class SVG2BMP {
	/**
	 * Edge length in pixels, used for both width and height of the raster; main may replace it
	 * before any conversion runs.
	 */
	private Float PIXEL = new Float(50);

	private void svg2png(File svgFile, File pngFile) throws Exception {
		PNGTranscoder transcoder = new PNGTranscoder();
		transcoder.addTranscodingHint(
				ImageTranscoder.KEY_BACKGROUND_COLOR, Color.white);
		transcoder.addTranscodingHint(
				PNGTranscoder.KEY_INDEXED, new Integer(1));
		transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, PIXEL);
		transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, PIXEL);
		TranscoderInput input = new TranscoderInput(svgFile.toURI().toString());
		OutputStream ostream = new FileOutputStream(pngFile);
		TranscoderOutput output = new TranscoderOutput(ostream);
		transcoder.transcode(input, output);
		ostream.flush();
		ostream.close();
	}

	private void svg2bmp(File svgFile, File outDir, File pngFile)
			throws Exception {
		System.out.println(svgFile.getName());
		svg2png(svgFile, pngFile);
		BufferedImage inImage = ImageIO.read(pngFile);
		BufferedImage outImage =
			new BufferedImage(inImage.getWidth(), inImage.getHeight(),
					BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D off = outImage.createGraphics();
		// Drawing onto a TYPE_BYTE_BINARY image reduces the picture to two colours, and the white
		// background argument paints any transparent pixels white first.
		off.drawImage(inImage, 0, 0, Color.WHITE , null);
		File outFile =
			new File(outDir, svgFile.getName().replace(".svg", ".bmp"));
		ImageIO.write(outImage, "bmp", outFile);
	}

	private void svgDir2bmpDir(File svgDir, File bmpDir)
			throws Exception {
		bmpDir.mkdirs();
		// One temporary PNG is overwritten for each input and deleted only after the loop.
		File pngFile = new File(bmpDir, "tmp.png");
		String[] files = svgDir.list();
		// Sorting makes the files, and their names printed by svg2bmp, come in name order.
		Arrays.sort(files);
		for (String file : files) {
			svg2bmp(new File(svgDir, file), bmpDir, pngFile);
		}
		pngFile.delete();
	}

	public static void main(String[] args) throws Exception {
		SVG2BMP app = new SVG2BMP();
		String svg = args.length > 0 ? args[0] : "svg";
		String bmp = args.length > 1 ? args[1] : "s";
		if (args.length > 2) {
			app.PIXEL = new Float(Integer.parseInt(args[2]));
		}
		app.svgDir2bmpDir(new File(svg), new File(bmp));
	}
}
