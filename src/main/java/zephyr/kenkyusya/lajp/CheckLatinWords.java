/*
 * Finds Latin words in a body text that no known list accounts for and prints them sorted, one per
 * line. main fills two sets first: morphs, seeded in the constructor and extended by loadMorph,
 * and heads, filled by loadMorph and loadGeorgesLaDe. loadBody then only reads those sets, so it
 * must run last. While scanning, loadBody also prints a "###" line whenever a headword sorts
 * before the one above it.
 */
package zephyr.kenkyusya.lajp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zephyr.util.ZephyrUtil;

public class CheckLatinWords {
	/**
	 * Headwords from both input files; lookups are case-sensitive, so "Amo" and "amo" are
	 * distinct.
	 */
	private final HashSet<String> heads = new HashSet<String>();
	/**
	 * Tokens that are not headwords but must not be reported, such as grammar abbreviations and
	 * author abbreviations.
	 */
	private final HashSet<String> morphs = new HashSet<String>();
	
	/**
	 * Captures the id text up to the first space, quote or '['; for example, `<dt id="amo [1]">`
	 * yields "amo".
	 */
	private static final String DT_ID_REGEXP = "<dt id=\"([^ \"\\[]+)";
	
	/**
	 * Pre-seeds abbreviations that occur in the body text; adding the same token twice has no
	 * effect on a HashSet.
	 */
	CheckLatinWords() {
		morphs.add("I");
		morphs.add("II");
		morphs.add("III");
		morphs.add("Gk");
		morphs.add("adj");
		morphs.add("adv");
		morphs.add("sc");
		morphs.add("dim");
		morphs.add("alqm"); // aliquis
		morphs.add("alqo"); // aliquo
		morphs.add("alqd"); // aliquod
		morphs.add("neut");
		morphs.add("pref");
		morphs.add("pref");
		morphs.add("pp"); // perfect participle
		morphs.add("intr");
		morphs.add("dep");
		morphs.add("pf");
		morphs.add("inf");
		morphs.add("acc");
		morphs.add("cf"); // confer
		morphs.add("con");
		morphs.add("abl");
		morphs.add("freq");
		morphs.add("prp");
		morphs.add("inch");
		morphs.add("pass"); // passive
		morphs.add("indecl"); // indeclinable
		morphs.add("sg"); // singular
		morphs.add("refl"); // reflexive
		morphs.add("prep");
		morphs.add("semi");
		morphs.add("conj");
		morphs.add("impers");
		morphs.add("subj");
		morphs.add("comp"); // comparative
		morphs.add("int"); // interjection
		morphs.add("pron");
		morphs.add("fut");
		morphs.add("superl"); // superlative
		morphs.add("bi"); // biliteral
		morphs.add("tri"); // triliteral
		morphs.add("card"); // cardinal
		morphs.add("interrog"); // interrogative
		morphs.add("relat"); // relative
		morphs.add("ord");
		morphs.add("distrib");
		morphs.add("nom"); // nominative
		morphs.add("impr"); // imperative
		morphs.add("gerundiv");
		morphs.add("intens"); // intensive
		morphs.add("indef"); // indefinite
		morphs.add("us");
		morphs.add("pers");
		morphs.add("idem");
		morphs.add("quisque");
		morphs.add("lacio"); 
		morphs.add("amb"); 
		morphs.add("cu");
		morphs.add("ejus"); 
		morphs.add("pleo"); 
		morphs.add("impf");
		morphs.add("alqos"); // Latin word: aliquos
		morphs.add("trav");
		morphs.add("paul");
		morphs.add("deos");
		morphs.add("um");
		morphs.add("sup");
		morphs.add("loc");
		morphs.add("voc");
		morphs.add("uterque");
		morphs.add("tral");
		morphs.add("quisquam");
		morphs.add("Cic");
		morphs.add("Ov");
	}
	
	/**
	 * Each line is read as "morph,head rest": the text before the first comma goes to morphs, and
	 * the text from there to the next space goes to heads. For example, "ab,abc x" gives morph
	 * "ab" and head "abc". A line with no comma, or no space after the comma, throws
	 * StringIndexOutOfBoundsException.
	 */
	private void loadMorph(String morphFile) throws Exception {
		InputStream in = new FileInputStream(new File(morphFile));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "ASCII"));
		String line;
		while ((line = br.readLine()) != null) {
			int idx = line.indexOf(',');
			int idx2 = line.indexOf(' ', idx+1);
			String morph = line.substring(0, idx);
			String head = line.substring(idx+1, idx2);
			heads.add(head);
			morphs.add(morph);
		}
		br.close();
		System.err.println("head="+heads.size()+" entries, morphs="+morphs.size()+" entries");
	}
	
	private static final Pattern DT_ID = Pattern.compile(DT_ID_REGEXP);
	private static final String WORD_REGEXP = "([a-zA-Z]+)"; 
	
	private void loadGeorgesLaDe(String georgFile) throws Exception {
		InputStream in = new FileInputStream(new File(georgFile));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
		String line;
		// The size is taken before loading, so the report counts only heads that were not already
		// present.
		int n = heads.size();
		while ((line = br.readLine()) != null) {
			Matcher m = DT_ID.matcher(line);
			// find() takes just the first dt id on each line.
			if (m.find()) {
				heads.add(m.group(1));
			}
		}
		br.close();
		System.err.println("head="+heads.size()+" entries, added "+(heads.size()-n)+" entries");
	}
	
	private static final Pattern WORD = Pattern.compile(WORD_REGEXP);
	
	private void loadBody(String bodyFile) throws Exception {
		InputStream in = new FileInputStream(new File(bodyFile));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		TreeSet<String> unknown = new TreeSet<>();
		String prevhead = "";
		while ((line = br.readLine()) != null) {
			// Skipping blank lines also guarantees that line.charAt(0) below has a character to
			// read.
			if (line.trim().isEmpty()) {
				continue;
			}
			String dropline = ZephyrUtil.dropMarks(line);
			// Words are matched on the mark-dropped text, but indentation is tested on the raw
			// line.
			Matcher m = WORD.matcher(dropline);
			boolean bFirst = true;
			while (m.find()) {
				String word = m.group(1);
				
				// A line that does not start with a space is a headword line. Only its first word
				// is compared, case-insensitively, with the previous headword. This runs before
				// the length filter, so one-letter headwords still update prevhead.
				if (line.charAt(0) != ' ' && bFirst) {
					if (word.compareToIgnoreCase(prevhead) < 0) {
						System.out.println("###\tprev="+prevhead+", cur="+word);
					}
					prevhead = word;
					bFirst = false;
				}
				
				if (word.length() <= 1) { 
					continue;
				}
				// Skips words directly preceded by '-' in the dropped text, such as the suffix
				// "um" in "-um".
				if (m.start(1) > 0 && dropline.charAt(m.start(1)-1) == '-') { 
					continue;
				}
				if (heads.contains(word)) {
					continue;
				}
				if (morphs.contains(word)) {
					continue;
				}
				unknown.add(word);
			}
		}
		br.close();
		
		// The TreeSet holds each unknown word once in sorted order, and it is printed only after
		// every "###" line.
		for (String w : unknown) {
			System.out.println(w);
		}
	}
	
	public static void main(String[] args) {
		// Argument order is body text, morph list, then the Georges HTML, matching the usage line.
		if (args.length >= 3) {
			CheckLatinWords app = new CheckLatinWords();
			try {
				app.loadMorph(args[1]);
				app.loadGeorgesLaDe(args[2]);
				app.loadBody(args[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
				
		} else {
			System.err.println("Usage: java CheckLatinWords kenkyusya-lajp.txt whitaker.morph.txt georges-ldhd-body.html");
		}
	}

}
