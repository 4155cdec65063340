/*
 * Holds one outline entry: its title, a key made by removing spaces from the title, and its page
 * range with one image id per page, e.g. prefix p with pages 12-14 gives p12, p13, p14; an empty
 * end means a single page.
 */
package zephyr.obunsha.util;

public class RefEntry {
	public final String title;
	public final int start, end;
	public final String key;
	public final String[] jpgs;
	
	public RefEntry(String prefix, String title, String pageStart, String pageEnd) {
		this.title = title;
		key = title.replace(" ", "");
		start = Integer.parseInt(pageStart);
		if(pageEnd == null || pageEnd.isEmpty()) {
			end = start;
		} else {
			end = Integer.parseInt(pageEnd);
		}
		jpgs = new String[end-start+1];
		for(int page = start, i = 0; page <= end; ++page, ++i) {
			jpgs[i] = prefix+page;
		}
	}
}
