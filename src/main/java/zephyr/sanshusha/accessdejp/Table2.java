package zephyr.sanshusha.accessdejp;

/**
 * Length and distance table of the .dic format's copies (DecodeRoboword4.decodeByLZ). The
 * format's own values are not known here: this table gives each byte as it is, so a real .dic file
 * does not decode correctly.
 */
public class Table2 {
	static int decode(int b) {
		return b;
	}
}
