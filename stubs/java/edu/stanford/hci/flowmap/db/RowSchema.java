/*
 * Stand-in for edu.stanford.hci.flowmap.db.RowSchema of the Stanford flow map layout library
 * (not served by any registry): only the members the project calls.
 */
package edu.stanford.hci.flowmap.db;

import edu.stanford.hci.flowmap.layout.PositionLayout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

/** Column names and types of the rows of a query, and the names the layout maps to its roles. */
public class RowSchema implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int NUMBER = 0;
	public static final int STRING = 1;

	private final LinkedHashMap<String, Integer> types = new LinkedHashMap<String, Integer>();
	private final HashMap<Integer, String> mapping = new HashMap<Integer, String>();
	private PositionLayout positionLayout;

	public void addSchema(String name, int type) {
		types.put(name, type);
	}

	public int getType(String name) {
		Integer t = types.get(name);
		return t == null ? STRING : t;
	}

	public Iterable<String> getColumnNames() {
		return types.keySet();
	}

	/** Called by PositionLayout.setColumnMapping: column role (1 = name ... 6 = circle size) to name. */
	public void setMapping(int column, String name) {
		mapping.put(column, name);
	}

	public void setPositionLayout(PositionLayout positionLayout) {
		this.positionLayout = positionLayout;
	}

	public PositionLayout getPositionLayout() {
		return positionLayout;
	}

	public String getDefaultNameId() {
		return mapping.get(PositionLayout.NAME);
	}

	public String getDefaultX() {
		return mapping.get(PositionLayout.X);
	}

	public String getDefaultY() {
		return mapping.get(PositionLayout.Y);
	}

	public String getDefaultValueId() {
		return mapping.get(PositionLayout.VALUE);
	}

	public String getDefaultMaxValueId() {
		return mapping.get(PositionLayout.MAX_VALUE);
	}
}
