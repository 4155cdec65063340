/*
 * Reads a tab-indented UTF-8 outline of headings and page ranges and writes jpgindex.utf8.html in
 * the working directory, with one dt/dd block per page image. init drives it: load parses entries
 * into entryMap and records each image's heading path, then makeJpgIndexHtml writes the file.
 * Subclasses override handleLine, which load calls once per entry in file order, to build their
 * own lookups.
 */
package zephyr.obunsha.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.MultiLinkedHashMap;

public class PDFIndex {
	
	public void init(File file) throws Exception {
		MultiLinkedHashMap<String, ArrayList<String>> pageMap = load(file);
		makeJpgIndexHtml(new File(INDEX_UTF8_FILENAME), pageMap);
	}
	
	private static final Pattern ENTRY_LINE = Pattern.compile("\t*([^\t]+)\t([0-9]+)-?([0-9]*)");
	
	public final static String INDEX_UTF8_FILENAME = "jpgindex.utf8.html";
	
	protected final HashMap<String, RefEntry> entryMap = new HashMap<String, RefEntry>();
	
	private MultiLinkedHashMap<String, ArrayList<String>> load(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String prefix = "";
		String[] titles = new String[10];
		MultiLinkedHashMap<String, ArrayList<String>> pageMap = new MultiLinkedHashMap<String, ArrayList<String>>();
		String line;
		while((line = br.readLine()) != null) {
			final String orgLine = line;
			line =line.trim();
			// A blank line clears the heading stack; a line starting with * sets the image-id
			// prefix and the top title from its first two tab fields.
			if(line.isEmpty()) {
				for(int i = 0; i < titles.length; ++i) titles[i] = null;
				continue;
			}
			if(line.startsWith("*")) {
				String[] v = line.substring(1).split("\t");
				prefix = v[0];
				titles[0] = v[1];
				continue;
			}
			// Matching runs on the trimmed line, e.g. "\tVerbes\t12-14" gives title Verbes and
			// pages 12 to 14, while the untrimmed orgLine still supplies the depth; lines without
			// a page number are headings.
			Matcher m = ENTRY_LINE.matcher(line);
			if(m.find()) {
				RefEntry entry = new RefEntry(prefix, m.group(1), m.group(2), m.group(3));
				// A repeated key replaces the earlier entry; the warning is skipped for the one
				// key listed.
				if(entryMap.containsKey(entry.key) && !entry.key.equals("-ir/-oir/-re")) {
					System.err.println("キー重複："+entry.key);
				}
				entryMap.put(entry.key, entry);
				
				handleLine(prefix, entry);

				setTitles(titles, orgLine, entry.title);
				for(String jpg : entry.jpgs) pageMap.put(jpg, pageTitle(titles));
			} else {
				setTitles(titles, orgLine, line);
			}
		}
		br.close();
		return pageMap;
	}
	
	public void handleLine(String prefix, RefEntry entry) {
	}
	
	/**
	 * Depth is the count of leading tabs; the title goes to slot depth+1 because slot 0 holds the
	 * * title, and deeper slots are cleared, so depth can be at most 8.
	 */
	private void setTitles(String[] titles, String orgLine, String line) {
		int i = 0;
		for(; i < orgLine.length(); ++i) {
			if(orgLine.charAt(i) != '\t') break;
		}
		titles[++i] = line;
		for(++i; i < titles.length; ++i) titles[i] = null;
	}
	
	/**
	 * Builds the path from slot 0 up to the first null slot, dropping any slot equal to the one
	 * before it.
	 */
	private ArrayList<String> pageTitle(String[] titles) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(titles[0]);
		for(int i = 1; i < titles.length; ++i) {
			if(titles[i] == null) break;
			if(!titles[i].equals(titles[i-1])) list.add(titles[i]);
		}
		return list;
	}
	
	/**
	 * Writes an h(level+1) heading only when the path's title at that level is non-empty and
	 * differs from the last one written there, then blanks deeper levels so a subheading repeats
	 * under a new parent; only four levels become headings.
	 */
	private void makeHeader(BufferedWriter bw, ArrayList<String> ar, int level, String[] headers) throws IOException {
		if(ar.size() <= level) return;
		final String t = ar.get(level);
		if(t.isEmpty() || t.equals(headers[level])) return;
		final String tag = "h"+(level+1);
		bw.write("<");	bw.write(tag);	bw.write(">");
		bw.write(t);
		bw.write("</");	bw.write(tag);	bw.write(">");
		bw.newLine();
		headers[level] = t;
		for(int i = level+1; i < headers.length; ++i) headers[i] = "";
	}

	private void makeJpgIndexHtml(File file, MultiLinkedHashMap<String, ArrayList<String>> pageMap)  throws Exception {
		OutputStream out = new FileOutputStream(file);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		bw.write("<html><body>");
		bw.newLine();
 		String[] headers = new String[]{"", "", "", ""};
 		ArrayList<String> prevList = new ArrayList<String>();
		for(String jpg : pageMap.keySet()) {
			
			LinkedList<ArrayList<String>> list = pageMap.getList(jpg);
			for(ArrayList<String> ar : list) {
				for(int level = 0; level < headers.length; ++level) {
					makeHeader(bw, ar, level, headers);
				}
			}

			bw.write("<dt id=\"");
			bw.write(jpg);
			bw.write("\">");
			// Only the visible label gets the accented spelling; the id stays as stored.
			if(jpg.startsWith("preface")) {
				bw.write(jpg.replace("preface", "préface"));
			} else if(jpg.startsWith("creole")) {
				bw.write(jpg.replace("creole", "créole"));
			} else {
				bw.write(jpg);
			}
			bw.write("</dt><dd><p>");
			boolean bFirst = true;
			// Each path prints only the elements that differ from the same position in the
			// previous path, behind a marker: paths [A,B,C] then [A,B,D] print as marker A B C,
			// marker D.
			for(ArrayList<String> title : list) {
				if(!bFirst) bw.write(", ");
				boolean titleTop = true;
				for(int i = 0; i < title.size(); ++i) {
					if(i < prevList.size() && prevList.get(i).equals(title.get(i))) continue;
					if(titleTop) {
						bw.write("\u25cf");
						titleTop = false;
					}
					bw.write(title.get(i));
					if(i < title.size()-1) bw.write(" ");
				}
				bFirst = false;
				prevList = title;
			}
			bw.write("</p>");
			bw.newLine();

			bw.write("<p><img src=\"jpg/");
			bw.write(jpg+".jpg");
			bw.write("\"/></p></dd>");
			bw.newLine();
			prevList.clear();
		}
		bw.write("</body></html>");
		bw.newLine();
		bw.close();
	}
	
}
