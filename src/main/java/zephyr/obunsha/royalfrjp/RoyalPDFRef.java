/*
 * Rewrites links to appendix PDF pages by appending a jpgref element that names the page's image
 * id right after each link's page text. The page-to-image table is filled by handleLine, which the
 * inherited load calls once per index entry. Until init has run, the table is empty and makeRef
 * reports every page as unknown.
 */
package zephyr.obunsha.royalfrjp;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.obunsha.util.PDFIndex;
import zephyr.obunsha.util.RefEntry;

public class RoyalPDFRef extends PDFIndex {
	
	private final HashMap<Integer, String> page2entMap = new HashMap<Integer, String>();
	
	@Override
	public void handleLine(String prefix, RefEntry entry) {
		for(int page = entry.start, i = 0; page <= entry.end; ++page, ++i) {
			String jpg = entry.jpgs[i];
			page2entMap.put(page, jpg);
		}
	}

	/**
	 * An unknown page adds nothing to the output and is only reported on stderr.
	 */
	private void appendRef(StringBuilder sb, int page) {
		String jpg = page2entMap.get(page);
		if(jpg != null) {
			sb.append(" <jpgref id=\"").append(jpg).append("\"/>");
		} else {
			System.err.println("ページ番号不正："+page);
		}
	}
	
	private static final Pattern APPENDIX = Pattern.compile("\\.pdf','APPENDIX'\\)\">p.([0-9]+)[^<>]*");
	private String handleRef(String dd) {
		Matcher m = APPENDIX.matcher(dd);
		StringBuilder sb = null;
		int idx = 0;
		while(m.find()) {
			if(sb == null) {
				sb = new StringBuilder();
			}
			sb.append(dd.substring(idx, m.end()));
			int page = Integer.parseInt(m.group(1));
			// A link to either 732 or 733 gets references to both pages, 732 first.
			if(page == 732 || page == 733) {
				appendRef(sb, 732);
				appendRef(sb, 733);
			} else {
				appendRef(sb, page);
			}
			idx = m.end();
		}
		if(sb == null) return dd;
		if(idx < dd.length()) {
			sb.append(dd.substring(idx));
		}
		return sb.toString();
	}

	String makeRef(String dd) {
		dd = handleRef(dd);
		return dd;
	}
	
}
