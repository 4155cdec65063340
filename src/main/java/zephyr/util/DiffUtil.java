package zephyr.util;

import java.util.LinkedList;

import com.sksamuel.diffpatch.DiffMatchPatch;

/**
 * Character diff of two strings. The diff itself is done by DiffMatchPatch; its results are
 * copied into this class's own Diff and Operation so that callers can import them.
 */
public class DiffUtil {

	public enum Operation {
		DELETE, INSERT, EQUAL
	}

	public static class Diff {
		public Operation operation;
		public String text;

		public Diff(Operation operation, String text) {
			this.operation = operation;
			this.text = text;
		}
	}

	private final DiffMatchPatch dmp = new DiffMatchPatch();

	public DiffUtil() {
	}

	public LinkedList<Diff> diff_main(String text1, String text2) {
		LinkedList<Diff> diffs = new LinkedList<Diff>();
		for (DiffMatchPatch.Diff d : dmp.diff_main(text1, text2)) {
			diffs.add(new Diff(Operation.valueOf(d.operation.name()), d.text));
		}
		return diffs;
	}
}
