package de.brisavia.xmlTables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One item of the tables XML: an entry of a code list (region, activity, product, dim5..dim9,
 * selgroup) or an item of a table. Keys are case-insensitive.
 */
public class AgpXMLItem implements Comparable<AgpXMLItem> {

	/** The fields an item may carry, in the order the export writes them. */
	public static String[] allowedKeys = { "name", "key", "unit", "longtext", "link", "aggreg", "sel",
			"style", "tooltip", "pdf", "colorMode", "eval", "disagg" };

	private HashMap<String, String> props = new HashMap<String, String>();
	/** Shared by all items of one import: equal values are stored once. */
	private HashMap<String, String> sharedProps;
	private int nItem;

	public AgpXMLItem(HashMap<String, String> sharedProps, int nItem) {
		this.sharedProps = sharedProps;
		this.nItem = nItem;
	}

	public AgpXMLItem() {
		this(null, -1);
	}

	/**
	 * Null if unset. Throws IllegalArgumentException for a key outside allowedKeys.
	 */
	public void put(String key, String value) {
		String k = key.toLowerCase();
		boolean allowed = false;
		for (String a : allowedKeys)
			allowed |= a.equalsIgnoreCase(k);
		if (!allowed)
			throw new IllegalArgumentException("Unknown item field '" + key + "'");
		if (value != null && sharedProps != null) {
			String shared = sharedProps.putIfAbsent(value, value);
			if (shared != null)
				value = shared;
		}
		props.put(k, value);
	}

	public String get(String key) {
		return props.get(key.toLowerCase());
	}

	public String getBlank(String key) {
		String s = get(key);
		return s == null ? "" : s;
	}

	/** The name, or the key if the item has no name. */
	public String getName() {
		String s = get("name");
		return s == null ? get("key") : s;
	}

	/** The selection groups of the item, from the comma list in "sel"; toString gives that list back. */
	public List<String> getSel() {
		List<String> sels = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			@Override
			public String toString() {
				return String.join(",", this);
			}
		};
		for (String s : getBlank("sel").split(","))
			if (!s.trim().isEmpty())
				sels.add(s.trim());
		return sels;
	}

	/** Sorts by code (key, else name), then by document order. */
	@Override
	public int compareTo(AgpXMLItem o) {
		String a = get("key") != null ? get("key") : getBlank("name");
		String b = o.get("key") != null ? o.get("key") : o.getBlank("name");
		int c = a.compareToIgnoreCase(b);
		return c != 0 ? c : Integer.compare(nItem, o.nItem);
	}

	@Override
	public String toString() {
		return getName();
	}
}
