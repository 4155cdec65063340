/*
 * Parses one space-separated line of entry number, page and word into a compound-word record,
 * ending the process if the line does not have three fields or the number does not start with
 * "DW".
 */
package zephyr.taishukan.daikanwa;

public class Jukugo {
	final String dwNo;
	final String wordNo;
	final String word;
	final int pageNo;

	
	/**
	 * Example: "DW01234.5.6.7 DP0012 word" gives dwNo "D01234.5", wordNo "6.7" and pageNo 12; the
	 * page "DPH0012" gives -12.
	 */
	Jukugo(String line) {
		String[] fields = line.split(" ");
		if(fields.length != 3) {
			System.err.println(line);
			System.exit(1);
		}
		String[] no = fields[0].split("\\.");
		if(no.length != 4) {
			System.err.println(fields[0]);
		}
		if(no[0].startsWith("DW")) { // DW01234 形式を D01234 に変換
			dwNo = "D" + no[0].substring(2) + "." + no[1];
		} else {
			dwNo = no[0] + "." + no[1];
			System.err.println(fields[0]);
			System.exit(1);
		}
		
		// With four dotted parts, the third and fourth are joined; with three, only the third is
		// used. Fewer than three parts throw.
		if(no.length == 4)
			wordNo = no[2] + "." + no[3];
		else
			wordNo = no[2];

		// page数字。DPH形式は負値
		if(fields[1].startsWith("DPH"))
			pageNo = - Integer.parseInt(fields[1].replaceFirst("DPH0*", ""));
		else
			pageNo = Integer.parseInt(fields[1].replaceFirst("DP0*", ""));

		word = fields[2];
	}

}
