/*
 * Extracts images referenced in a Windows-31J text dump from a binary body file. Each line
 * matching SINGLE_IMAGE yields a hex block number and offset, which calcPos turns into a byte
 * position. makeImage reads an eight-byte header there, checks the "data" tag and reads a
 * little-endian length. It then copies that many bytes to a BMP named after the position, or
 * rescales them through a temporary file when the percentage is not 100. Arguments give the dump,
 * body file, output directory and percentage.
 */
package zephyr.taishukan.kangorin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import zephyr.util.ImageConverter;

public class MakeImages {

	/**
	 * Blocks are 2048 bytes and numbered from 1.
	 */
	private static final int BLKSIZE = 2 * 1024;
	private static final int MAX_IMAGE_SIZE = 1024 * 1024;
	/**
	 * Both arrays are reused for every image instead of being allocated per call.
	 */
	private final byte[] header = new byte[8];
	private final byte[] buffer = new byte[MAX_IMAGE_SIZE];

	private int byte2int(byte b) {
		return b & 0xFF;
	}

	private void makeImage(
			RandomAccessFile honIn, int pos, File outFile, int scalling)
			throws Exception {
		honIn.seek(pos);
		int readlen = honIn.read(header, 0, header.length);
		// A failed read logs the position in hex and skips only this image; load keeps going.
		if (readlen != header.length) {
			System.err.printf("cannot read header from %X\n", pos);
			return;
		}
		if (header[0] == 'd' && header[1] == 'a'
				&& header[2] == 't' && header[3] == 'a') {
		} else {
			System.err.printf("invalid header at %X\n", pos);
			return;
		}
		// Bytes 4 to 7 form a little-endian length: 36 0C 00 00 gives 0x0C36, or 3126 bytes.
		int filelen = (byte2int(header[7]) << 24)
			+ (byte2int(header[6]) << 16)
			+ (byte2int(header[5]) << 8)
			+ byte2int(header[4]);
		honIn.seek(pos + header.length);
		readlen = honIn.read(buffer, 0, filelen);
		if (readlen != filelen) {
			System.err.printf("cannot read filedata from %X\n", pos);
			return;
		}
		if (scalling == 100) {
			FileOutputStream fo = new FileOutputStream(outFile);
			fo.write(buffer, 0, filelen);
			fo.close();
			return;
		}
		// tmpFile is set by load, so makeImage relies on load having run first.
		FileOutputStream fo = new FileOutputStream(tmpFile);
		fo.write(buffer, 0, filelen);
		fo.close();
		BufferedImage inImage = ImageIO.read(tmpFile);
		// Integer division truncates, so 50 percent of a 75-pixel width gives 37.
		int width = (scalling * inImage.getWidth()) / 100;
		int height = (scalling * inImage.getHeight()) / 100;
		BufferedImage outImage = ImageConverter.resize(
				inImage, width, height);
		ImageIO.write(outImage, "bmp", outFile);
	}

	private static int calcPos(String blkno, String offset) {
		// Block "3" with offset "1A" gives 2*2048 + 26 = 4122.
		return (Integer.parseInt(blkno, 16) - 1) * BLKSIZE
				+ Integer.parseInt(offset, 16);
	}

	private static String pos2filename(int pos) {
		// Position 4122 becomes "0000101A.bmp".
		return String.format("%08X.bmp", pos);
	}

	public static String pos2filename(String blkno, String offset) {
		return pos2filename(calcPos(blkno, offset));
	}

	public static final Pattern SINGLE_IMAGE =
		Pattern.compile("<1F4D><0000><0000><x=0,y=0><w=0,h=0>\\[0*([0-9A-F]+):0*([0-9A-F]+)\\]([^<]*)<1F6D>");

	private File tmpFile;

	private void load(File epwTxt, File honmon, File outDir, int scalling) throws Exception {
		BufferedReader epwBr =
			new BufferedReader(new InputStreamReader(new FileInputStream(epwTxt), "Windows-31J"));
		RandomAccessFile honIn = new RandomAccessFile(honmon, "r");
		outDir.mkdirs();
		tmpFile = new File(outDir, "original.bmp");
		int nFile = 0;
		String line;
		while ((line = epwBr.readLine()) != null) {
			Matcher m = SINGLE_IMAGE.matcher(line);
			if (!m.find()) continue;
			int pos = calcPos(m.group(1), m.group(2));
			File outFile = new File(outDir, pos2filename(pos));
			makeImage(honIn, pos, outFile, scalling);
			nFile++;
			// A dot marks every 100 images, and every 1000th prints the thousands count instead.
			if (nFile % 100 == 0) {
				if (nFile % 1000 == 0) {
					System.err.print(nFile / 1000);
				} else {
					System.err.print(".");
				}
			}
		}
		tmpFile.delete();
		honIn.close();
		epwBr.close();
	}

	public static void main(String[] args) throws Exception {
		String epwTxtName = args.length > 0 ? args[0]
				: "kangorin.txt";
		String honmonName = args.length > 1 ? args[1] : "HONMON";
		String outDirName = args.length > 2 ? args[2] : "g";
		int scalling = args.length > 3 ? Integer.parseInt(args[3]) : 100;
		MakeImages app = new MakeImages();
		app.load(new File(epwTxtName), new File(honmonName), new File(outDirName), scalling);
	}
}
