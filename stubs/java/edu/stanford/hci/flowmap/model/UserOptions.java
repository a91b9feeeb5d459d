/*
 * Stand-in for edu.stanford.hci.flowmap.model.UserOptions of the Stanford flow map layout library
 * (not served by any registry): only the members the project calls.
 */
package edu.stanford.hci.flowmap.model;

import java.util.HashMap;

/** Typed display options of a flow map; unknown keys give false or 0. */
public class UserOptions {
	private final HashMap<String, Object> options = new HashMap<String, Object>();

	public void putBoolean(String key, boolean value) {
		options.put(key, value);
	}

	public boolean getBoolean(String key) {
		return Boolean.TRUE.equals(options.get(key));
	}

	public void putDouble(String key, double value) {
		options.put(key, value);
	}

	public double getDouble(String key) {
		Object o = options.get(key);
		return o instanceof Number ? ((Number) o).doubleValue() : 0.0;
	}
}
