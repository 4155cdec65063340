/*
 * Dumps an Estraier database to standard output as plain text. main passes the first argument as
 * the index path to load, which reads documents by id and skips all those before the first one
 * whose first text starts with 'A'. From then on, each document's texts print one per line, each
 * followed by a delimiter, while progress goes to standard error.
 */
package zephyr.kenkyusya.lajp;

import estraier.Database;
import estraier.Document;

import java.util.Iterator;
import java.util.List;

import zephyr.util.ZephyrUtil;

public class EstraierLoader {
	/**
	 * Marks the end of one document's texts so the output can be split back into entries.
	 */
	static final String ENTRY_DELIM = "======";

	private void load(String indexPath) throws Exception {
		Database	db = new Database();
		if (!db.open(indexPath, Database.DBREADER)) {
			throw new Exception(db.err_msg(db.error()));
		}
		int	nDocs = db.doc_num();
		System.err.print("loading Latin-Japanese entries ");
		// Set false once an 'A' document is found, so every later document is printed whatever it
		// starts with.
		boolean	seekingAEntry = true;
		int nEntries = 0;
		// Ids run from 1 to doc_num. An id that returns no document is reported and skipped
		// without stopping the loop.
		for (int id = 1; id <= nDocs; id++) {
			Document	doc = db.get_doc(id, 0);
			if (doc == null) {
				System.err.println("cannot get id=" + id);
				continue;
			}
			List		l = doc.texts();
			if (seekingAEntry) {
				String	line = l.get(0).toString();
				if (line.charAt(0) != 'A') {
					continue;
				}
				seekingAEntry = false;
			}
			for (Iterator it = l.iterator(); it.hasNext(); ) {
				System.out.println(it.next().toString());
			}
			System.out.println(ENTRY_DELIM);
			++nEntries;
			// Prints one dot per 1000 printed entries, so 2500 entries print two dots.
			if (nEntries % 1000 == 0) {
				System.err.print('.');
			}
		}
		db.close();
		System.err.println();
		System.err.println("done. " + nEntries + " entries");
	}

	public static void main(String[] args) {
		ZephyrUtil.setUTF8Ouput();
		EstraierLoader	mainc = new EstraierLoader();
		if (args.length > 0) {
			try {
				mainc.load(args[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("Usage: java EstraierLoader SOME_DIR/index_E");
		}
	}

}
