package de.brisavia.xmlTables;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One table of the tables XML: its properties (case-insensitive keys), the text and selection
 * group per abstract dimension, and its items.
 */
public class AgpXMLTableDef implements Cloneable {

	/** The abstract dimensions, indexed as AgpXMLTablesDef.getDim and AgpPivot use them. */
	public static String[] dims = { "region", "activity", "product", "year", "scenario", "dim5", "dim6", "dim7",
			"dim8", "dim9" };

	private LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
	private String[] dimSels = new String[dims.length];
	private String[] dimTexts = new String[dims.length];
	private ArrayList<AgpXMLItem> items = new ArrayList<AgpXMLItem>();

	public AgpXMLTableDef() {
		props.put("defpivot", "");
		props.put("defview", "");
	}

	public String get(String key) {
		return props.get(key.toLowerCase());
	}

	public String getBlank(String key) {
		String s = get(key);
		return s == null ? "" : s;
	}

	/**
	 * Stores a property. "regionSel", "regionText" and the like of every abstract dimension go to
	 * the dimension selection and text.
	 */
	public void put(String key, String value) {
		String k = key.toLowerCase();
		for (int i = 0; i < dims.length; i++) {
			if (k.equals(dims[i] + "sel")) {
				setDimSel(i, value);
				return;
			} else if (k.equals(dims[i] + "text")) {
				setDimText(i, value);
				return;
			}
		}
		if (value == null)
			props.remove(k);
		else
			props.put(k, value);
	}

	public Iterable<String> getKeys() {
		return new ArrayList<String>(props.keySet());
	}

	public ArrayList<AgpXMLItem> getItems() {
		return items;
	}

	public void addItem(AgpXMLItem item) {
		items.add(item);
	}

	@Override
	public AgpXMLTableDef clone() {
		try {
			AgpXMLTableDef copy = (AgpXMLTableDef) super.clone();
			copy.props = new LinkedHashMap<String, String>(props);
			copy.dimSels = dimSels.clone();
			copy.dimTexts = dimTexts.clone();
			copy.items = new ArrayList<AgpXMLItem>(items);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getDimSel(int abstractDim) {
		return dimSels[abstractDim] == null ? "" : dimSels[abstractDim];
	}

	public void setDimSel(int abstractDim, String sel) {
		dimSels[abstractDim] = sel;
	}

	public String getDimText(int abstractDim) {
		return dimTexts[abstractDim] == null ? "" : dimTexts[abstractDim];
	}

	public void setDimText(int abstractDim, String text) {
		dimTexts[abstractDim] = text;
	}

	/** True for a table of activities, whose items then lie in the product dimension. */
	public boolean isActivity() {
		return getBooleanProp("isActivity");
	}

	public void setIsActivity(boolean isActivity) {
		put("isActivity", String.valueOf(isActivity));
	}

	/**
	 * The abstract dimension that holds the table items: product (2) for activity tables, else
	 * activity (1); -2 when the table has no items.
	 */
	public int getItemDim() {
		if (items.isEmpty())
			return -2;
		return isActivity() ? 2 : 1;
	}

	/**
	 * The integer value, or when unset or not a number: -1000 for FractionDigits (where -1 is a
	 * valid value), 0 for rowWidth and columnWidth, else -1.
	 */
	public int getIntProp(String key) {
		int unset = -1;
		if (key.equalsIgnoreCase("FractionDigits"))
			unset = -1000;
		else if (key.equalsIgnoreCase("rowWidth") || key.equalsIgnoreCase("columnWidth"))
			unset = 0;
		try {
			return Integer.parseInt(getBlank(key).trim());
		} catch (NumberFormatException e) {
			return unset;
		}
	}

	public boolean getBoolean(String key) {
		String s = getBlank(key).trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
	}

	public boolean getBooleanProp(String key) {
		return getBoolean(key);
	}
}
