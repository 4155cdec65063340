/*
 * Converts each .gif in the input directory to .jpg in the output directory; both default to the
 * current directory.
 */
package zephyr.util;

public class GIF2Jpeg {
	public static void main(String[] args) throws Exception {
		String inDirName = (args.length > 0)?args[0]:".";
		String outDirName = (args.length > 1)?args[1]:".";
		ImageConverter conv = new ImageConverter("gif", "jpg");
		conv.convertDir(inDirName, outDirName);
	}
}
