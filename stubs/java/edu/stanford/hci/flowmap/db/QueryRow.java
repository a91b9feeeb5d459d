/*
 * Stand-in for edu.stanford.hci.flowmap.db.QueryRow of the Stanford flow map layout library
 * (not served by any registry): only the members the project calls.
 */
package edu.stanford.hci.flowmap.db;

import java.io.Serializable;
import java.util.HashMap;

/** One row of a query: a value per schema column. Number columns start at 0. */
public class QueryRow implements Serializable {
	private static final long serialVersionUID = 1L;
	private final HashMap<String, Object> values = new HashMap<String, Object>();
	private final Integer queryId;

	public QueryRow(RowSchema schema, Integer queryId) {
		this.queryId = queryId;
		for (String name : schema.getColumnNames())
			if (schema.getType(name) == RowSchema.NUMBER)
				values.put(name, 0.0);
	}

	public void setInfo(String name, Object value) {
		values.put(name, value);
	}

	public Object getInfo(String name) {
		return values.get(name);
	}

	/** The value as a double; 0 for null and for values that are not numbers. */
	public double getDouble(String name) {
		Object o = values.get(name);
		return o instanceof Number ? ((Number) o).doubleValue() : 0.0;
	}

	public String getString(String name) {
		Object o = values.get(name);
		return o == null ? null : o.toString();
	}

	public Integer getQueryId() {
		return queryId;
	}
}
