/*
 * Writes an HTML index to standard output for volume directories numbered vmin to vmax under a top
 * directory (defaults p, 1 and 2). Each .bmp page image in a volume becomes a dt/dd entry keyed by
 * its volume.page id and by its page number with the volume's offset added. Volume directories
 * that do not exist are skipped.
 */
package zephyr.taishukan.daikanwa;

import java.io.File;
import java.util.Arrays;

public class MakeBMPPageIndex {

	private void load(File dir) throws Exception {
		if (!dir.exists()) return;
		
		String volid = dir.getName();
		// The volume directory's name must be an integer, since it indexes the offset array.
		int pageOffset = MakeDKWHtml.PAGE_OFFSET[Integer.parseInt(volid)];	
		System.out.println("<h1>第" + volid + "巻</h1>");

		// The img src is relative: the top directory's name, then the volume.
		String path = dir.getParentFile().getName() + "/" + volid;

		String[] files = dir.list();
		// Sorting by name puts four-digit zero-padded file names in page order.
		Arrays.sort(files);
		for(String name: files) {
			if(name.endsWith(".bmp") == false) continue;
			// Example: "0012.bmp" in volume 3 gives id "3.12" and page 12 plus the offset.
			String id = volid + "." + name.substring(0, 4).replaceFirst("^0*", "");
			int page = Integer.parseInt(name.substring(0, 4));
			page += pageOffset;
			System.out.printf("<dt noindex=\"1\">%s (=%d)</dt><key>%s</key><key>%s</key><dd><p><img src=\"%s/%s\"/></p></dd>\n",
					id, page, id, page, path, name);
		}
	}
	
	private void loadTop(String dirname, int vmin, int vmax) throws Exception {
		System.out.println("<html><body>");
		File dirTop = new File(dirname);
		for(int v = vmin; v <= vmax; v++) {
			load(new File(dirTop, Integer.toString(v)));
		}
		System.out.println("</body></html>");
	}
		
	public static void main(String[] args) throws Exception {
		String dirName = args.length > 0 ? args[0] : "p";
		int vmin = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		int vmax = args.length > 2 ? Integer.parseInt(args[2]) : 2;
		
		MakeBMPPageIndex app = new MakeBMPPageIndex();
		app.loadTop(dirName, vmin, vmax);
	}

}
