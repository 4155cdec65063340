/*
 * Counts occurrences of values in a HashMap and can list them by count, highest first, by moving
 * the counts into a MultiTreeMap keyed on count with a descending comparator; dump prints that
 * listing to standard error.
 */
package zephyr.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Counter<E> {
	private static class ReverseComp implements Comparator<Integer>{

		@Override
		public int compare(Integer o1, Integer o2) {
			return o2 - o1;
		}
	}
	
	private final HashMap<E, Integer> map = new HashMap<E, Integer>();
	
	public void add(E key) {
		Integer v = map.get(key);
		if(v != null) {
			map.put(key, v + 1);
		} else {
			map.put(key, 1);
		}
	}
	
	public HashMap<E, Integer> map(){
		return map;
	}
	
	public MultiTreeMap<Integer, E> sort() {
		MultiTreeMap<Integer, E> sorted = new MultiTreeMap<Integer, E>(new ReverseComp());
		
		for(Map.Entry<E, Integer> e: map.entrySet()) {
			sorted.put(e.getValue(), e.getKey());
		}
		return sorted;
	}
	
	public void dump() {
		// The threshold is one hundredth of the number of distinct keys, e.g. 250 keys print only
		// counts of 2 or more.
		dump(map.size() / 100);
	}
	
	public void dumpAll() {
		dump(0);
	}
	
	public void dump(int min) {
		MultiTreeMap<Integer, E> sortMap = sort();
		int max = sortMap.isEmpty()?0:sortMap.keySet().iterator().next();
		
		System.err.println("tags: max=" + max + ", size=" + map.size());
		for(Integer count: sortMap.keySet()) {
			if(count < min) {
				break;
			}
			System.err.print(count + "=" + sortMap.getList(count) + ", ");
		}
		System.err.println();
	}
}
