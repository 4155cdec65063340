package zephyr.kagakudoujin.kagakueigo;

/**
 * One decoded field: its text and the index of the first byte after it.
 */
public class EntryData {
	final String txt;
	final int nextIndex;

	EntryData(String txt, int nextIndex) {
		this.txt = txt;
		this.nextIndex = nextIndex;
	}
}
