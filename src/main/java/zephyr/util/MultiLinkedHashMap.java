package zephyr.util;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * A MultiMap backed by a LinkedHashMap, so keys come back in the order first put.
 */
public class MultiLinkedHashMap<K, V> extends MultiMap<K, V> {
	public MultiLinkedHashMap() {
		super(new LinkedHashMap<K, LinkedList<V>>());
	}
}
