/*
 * MultiMap backed by a TreeMap, so keys iterate in natural order or the given comparator's order.
 */
package zephyr.util;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeMap;

public class MultiTreeMap<K, V> extends MultiMap<K, V>{
	public MultiTreeMap() {
		super(new TreeMap<K, LinkedList<V>>());
	}
	
	public MultiTreeMap(Comparator<K> comp) {
		super(new TreeMap<K, LinkedList<V>>(comp));
	}
}
