/*
 * Thin wrapper over a HashMap; put replaces an earlier position of the same code.
 */
package de.brisavia.utils;

import java.util.HashMap;

/**
 * Maps codes to int positions; an absent code gives -1.
 */
public class AgpHashTableO {
	private final HashMap<String, Integer> map;

	public AgpHashTableO(int capacity) {
		// Sized to hold capacity entries under the 0.75 load factor, e.g. 100 gives 134.
		map = new HashMap<String, Integer>(Math.max(16, (int) (capacity / 0.75f) + 1));
	}

	public int get(String key) {
		Integer i = map.get(key);
		return i == null ? -1 : i;
	}

	public void put(String key, int value) {
		map.put(key, value);
	}

	public void clear() {
		map.clear();
	}
}
