/*
 * Reads ids from the first space-separated field of each line of a UTF-8 list (default
 * dkw2ucs.txt), skipping lines that start with "#". Each id is turned into a GlyphWiki glyph name,
 * and the glyph's SVG is downloaded from glyphwiki.org and saved as <id>.svg in the output
 * directory (default svg). Downloads run one at a time, and a failed id is reported and skipped.
 */
package zephyr.taishukan.daikanwa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class GetSVG {
	
	private LinkedList<String> load(File txtFile) throws Exception {
		InputStream in = new FileInputStream(txtFile);
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		LinkedList<String> idList = new LinkedList<>(); 

		String line;
		while ((line = br.readLine()) != null) {
			if (line.startsWith("#"))
				continue;
			String[] fields = line.split(" ");
			idList.add(fields[0]);
		}
		br.close();
		System.err.println(idList.size() + " chars");
		return idList;
	}

	/**
	 * Example: "D00123.0" becomes "dkw-00123", and "D00123.1" becomes "dkw-00123d". Ids with a
	 * "DH" prefix keep characters 2 to 5 after "dkw-h". Any other id is logged and returns null;
	 * an id too short for the substring throws.
	 */
	static String id2gwid(String id) {
		if(id.startsWith("DH"))
			return "dkw-h" + id.substring(2, 6);
		if(id.endsWith(".0"))
			return "dkw-" + id.substring(1, 6);
		if(id.endsWith(".1"))
			return "dkw-" + id.substring(1, 6) + "d";
		System.err.println("*** " + id);
		return null;
	}
	
	private void getSVG(String id, File outDir) throws Exception {
		// The three-second pause comes before every request, including ids that map to null.
		Thread.sleep(3000);
		
		String code = id2gwid(id);
		if(code == null) return;
			
		URL url = new URL("http://glyphwiki.org/glyph/" + code + ".svg");
		URLConnection connection = url.openConnection();
		connection.setDoInput(true);
		InputStream inStream = connection.getInputStream();
		// Both the reader and the PrintWriter use the platform default charset.
		BufferedReader input
			= new BufferedReader(
					new InputStreamReader(inStream));
		
		String line = "";
		
		System.out.println(id);
		
		File outFile = new File(outDir, id + ".svg");
		PrintWriter pw = new PrintWriter(outFile);
		while((line = input.readLine()) != null)
            pw.println(line);
		pw.close();
		input.close();
	}
	
	/**
	 * Catching each id's exception lets the remaining ids still be downloaded.
	 */
	private void getSVG(LinkedList<String> idList, File outDir) throws Exception {
		outDir.mkdirs();
		for(String id: idList) {
			try {
				getSVG(id, outDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}

	
	public static void main(String[] args) throws Exception {
		String filename = args.length > 0 ? args[0] : "dkw2ucs.txt";
		String outdirName = args.length > 1 ? args[1] : "svg";
		GetSVG app = new GetSVG();

		LinkedList<String> idList = app.load(new File(filename));
		app.getSVG(idList, new File(outdirName));
	}

}
