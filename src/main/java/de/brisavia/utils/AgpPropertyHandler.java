package de.brisavia.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Typed options kept as strings. Keys ignore case: callers write and read the same option under
 * different spellings. Each instance holds its own copy of the defaults, so changing one
 * instance leaves the shared default map and every other instance alone.
 */
public class AgpPropertyHandler {

	/** Name of the subclass, used in messages. */
	protected String className = "AgpPropertyHandler";

	private final HashMap<String,String> defaultProps = new HashMap<String,String>();
	private final HashMap<String,String> props = new HashMap<String,String>();
	private final ArrayList<String> keys = new ArrayList<String>();

	public AgpPropertyHandler() {
	}

	private static String key(String key) {
		return key.toLowerCase();
	}

	/** Copies the defaults (keys in their given spelling) and resets every option to them. */
	public void setDefaultProps(HashMap<String,String> defaults) {
		defaultProps.clear();
		props.clear();
		keys.clear();
		for (Map.Entry<String,String> e : defaults.entrySet()) {
			defaultProps.put(key(e.getKey()), e.getValue());
			keys.add(e.getKey());
		}
		props.putAll(defaultProps);
	}

	/** The keys of the defaults in their given spelling. */
	public Collection<String> getKeys() {
		return keys;
	}

	/** The value, or null if the key is unknown. */
	public String get(String key) {
		return props.get(key(key));
	}

	/** Stores the value; null restores the default. */
	public void put(String key, String value) {
		if (value == null) {
			String def = defaultProps.get(key(key));
			if (def == null) props.remove(key(key));
			else props.put(key(key), def);
		} else
			props.put(key(key), value);
	}

	private double getNumber(String key) {
		String s = get(key);
		if (s == null || s.trim().isEmpty()) {
			System.err.println(className + ": no value for option " + key);
			return 0;
		}
		return Double.parseDouble(s.trim());
	}

	/** The value as an int; 0 if the key is unknown. */
	public int getInt(String key) {
		return (int) getNumber(key);
	}

	/** The value as a float ("2f" is read as 2); 0 if the key is unknown. */
	public float getFloat(String key) {
		return (float) getNumber(key);
	}

	/** The value as a double; 0 if the key is unknown. */
	public double getDouble(String key) {
		return getNumber(key);
	}

	/** The value as a boolean; false if the key is unknown. */
	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public void putInt(String key, int value) {
		put(key, Integer.toString(value));
	}

	public void putFloat(String key, float value) {
		put(key, Float.toString(value));
	}

	public void putDouble(String key, double value) {
		put(key, Double.toString(value));
	}

	public void putBoolean(String key, boolean value) {
		put(key, Boolean.toString(value));
	}
}
