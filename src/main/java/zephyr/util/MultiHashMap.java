/*
 * Specializes MultiMap by backing it with a HashMap of LinkedList values.
 */
package zephyr.util;

import java.util.HashMap;
import java.util.LinkedList;

public class MultiHashMap<S, T> extends MultiMap<S, T> {
	public MultiHashMap() {
		super(new HashMap<S, LinkedList<T>>());
	}
}
