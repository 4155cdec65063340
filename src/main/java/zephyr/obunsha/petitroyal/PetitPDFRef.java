/*
 * Adds links and image references to the HTML of an entry's dd part. makeRef applies three
 * rewrites in a fixed order: sny spans, then vbn spans, then searchItem anchors. Appendix entries
 * recorded by handleLine feed vbnMap, which handleVbn uses to look up images by number. The sny
 * step instead scans entryMap, which is inherited from PDFIndex.
 */
package zephyr.obunsha.petitroyal;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.obunsha.util.PDFIndex;
import zephyr.obunsha.util.RefEntry;
import zephyr.util.ZephyrUtil;

public class PetitPDFRef extends PDFIndex {
	private final HashMap<String, RefEntry>	vbnMap	= new HashMap<String, RefEntry>();

	@Override
	public void handleLine(String prefix, RefEntry entry) {
		// Only appendix entries whose title starts with digits are kept, keyed by every digit in
		// the title; "12 verbes" is stored under "12".
		if (prefix.equals("appendice-") && entry.title.matches("[0-9]+.+")) {
			String vNum = entry.title.replaceAll("[^0-9]+", "");

			vbnMap.put(vNum, entry);
		}
	}

	private static final Pattern	SNY	= Pattern.compile("<span class=['\"]sny['\"]>(.+?)</span>");

	/**
	 * Returns dd itself when no sny span is found. Otherwise each span is copied intact and
	 * followed by a jpgref for every image of each entryMap entry whose title (at least two
	 * characters) or key occurs in the span text.
	 */
	private String handleSny(String dt, String dd) {
		Matcher m = SNY.matcher(dd);
		int idx = 0;
		StringBuilder sb = null;
		while (m.find()) {
			if (sb == null) {
				sb = new StringBuilder();
			}
			sb.append(dd.substring(idx, m.start()));
			sb.append(m.group());
			String s = m.group(1);
			for (RefEntry e : entryMap.values()) {
				if (e.title.length() >= 2 && (s.contains(e.title) || s.contains(e.key))) {
					for (String jpg : e.jpgs) {
						sb.append("　<jpgref id=\"");
						sb.append(jpg);
						sb.append("\"/>");
					}
				}
			}
			idx = m.end();
		}
		if (sb == null) {
			return dd;
		}
		if (idx < dd.length()) {
			sb.append(dd.substring(idx));
		}
		return sb.toString();
	}

	private static final Pattern	VBN	= Pattern.compile("<span class=['\"]vbn['\"]>(.+?)</span>");

	private String handleVbn(String dt, String dd) {
		Matcher m = VBN.matcher(dd);
		int idx = 0;
		StringBuilder sb = null;
		while (m.find()) {
			if (sb == null) {
				sb = new StringBuilder();
			}
			sb.append(dd.substring(idx, m.start()));
			sb.append("<span class='vbn'>");
			String s = m.group(1);
			// The span text is passed through zen2num before the lookup, so it must produce the
			// same digit string that handleLine stored.
			s = ZephyrUtil.zen2num(s);
			sb.append(s);
			RefEntry e = vbnMap.get(s);
			if (e != null) {
				for (String jpg : e.jpgs) {
					sb.append(" <jpgref id=\"");
					sb.append(jpg);
					sb.append("\"/>");
				}
			} else {
				// A number with no appendix entry is logged to standard error, but its span is
				// still rewritten, without any images.
				System.err.println(m.group());
			}
			sb.append("</span>");
			idx = m.end();
		}
		if (sb == null) {
			return dd;
		}
		if (idx < dd.length()) {
			sb.append(dd.substring(idx));
		}
		return sb.toString();
	}

	/**
	 * Keeps only the numeric id as a fragment link and drops the onClick handler, producing <a
	 * href="#55">A</a> from the example.
	 */
	private String handleWordRef(String dt, String dd) {
		//	<a href="#55" onClick="searchItem('55', '');">A</a>
		dd = dd.replaceAll("<a [^<>]*onClick=\"searchItem\\('([0-9]+)'[^\"]*\">(.+?)</a>", "<a href=\"#$1\">$2</a>");
		return dd;
	}

	String makeRef(String dt, String dd) {
		dd = handleSny(dt, dd);
		dd = handleVbn(dt, dd);
		dd = handleWordRef(dt, dd);

		return dd;
	}
}
