package de.brisavia.utils;

import java.util.HashMap;

/**
 * Builds a map from alternating keys and values: build("a","1","b","2").
 */
public class AgpHashTableBuilder {
	public static HashMap<String, String> build(String... keyValuePairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2)
			map.put(keyValuePairs[i], keyValuePairs[i + 1]);
		return map;
	}
}
