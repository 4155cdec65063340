package zephyr.taishukan.daikanwa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import zephyr.util.MultiHashMap;

/**
 * The words of each entry, from dkw-words.txt (UTF-8, one Jukugo a line), grouped by the entry's
 * number (Jukugo.dwNo, e.g. "D00001.0") in file order.
 */
public class DKWWords {
	private final MultiHashMap<String, Jukugo> wordMap = new MultiHashMap<String, Jukugo>();

	public DKWWords(String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = br.readLine()) != null) {
			Jukugo jukugo = new Jukugo(line);
			wordMap.put(jukugo.dwNo, jukugo);
		}
		br.close();
		System.err.println("load " + wordMap.size() + " words from " + filename);
	}

	/**
	 * Never null: an entry without words gives an empty list.
	 */
	public LinkedList<Jukugo> getJukugo(String no) {
		return wordMap.getWithoutNull(no);
	}
}
