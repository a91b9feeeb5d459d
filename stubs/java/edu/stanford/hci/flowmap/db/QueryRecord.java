/*
 * Stand-in for edu.stanford.hci.flowmap.db.QueryRecord of the Stanford flow map layout library
 * (not served by any registry): only the members the project calls.
 */
package edu.stanford.hci.flowmap.db;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/** One source row and its flow rows, with the range and total of each number column. */
public class QueryRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	private static int nextId = 0;

	private final Integer id;
	private RowSchema rowSchema;
	private QueryRow sourceRow;
	private final Vector<QueryRow> flowRows = new Vector<QueryRow>();
	private final HashMap<String, Double> min = new HashMap<String, Double>();
	private final HashMap<String, Double> max = new HashMap<String, Double>();
	private final HashMap<String, Double> total = new HashMap<String, Double>();

	public QueryRecord() {
		synchronized (QueryRecord.class) {
			id = nextId++;
		}
	}

	public Integer getId() {
		return id;
	}

	public void setRowSchema(RowSchema rowSchema) {
		this.rowSchema = rowSchema;
	}

	public RowSchema getRowSchema() {
		return rowSchema;
	}

	public void setSourceRow(QueryRow row) {
		sourceRow = row;
	}

	public QueryRow getSourceRow() {
		return sourceRow;
	}

	public void addFlowRow(QueryRow row) {
		flowRows.add(row);
	}

	public Vector<QueryRow> getFlowRows() {
		return flowRows;
	}

	/**
	 * Computes min, max and total of every number column over the flow rows. Rows carrying the
	 * source's name are left out.
	 */
	public void rowsDone() {
		min.clear();
		max.clear();
		total.clear();
		String nameId = rowSchema.getDefaultNameId();
		Object srcName = sourceRow == null ? null : sourceRow.getInfo(nameId);
		for (String col : rowSchema.getColumnNames()) {
			if (rowSchema.getType(col) != RowSchema.NUMBER)
				continue;
			double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY, sum = 0;
			for (QueryRow row : flowRows) {
				if (srcName != null && srcName.equals(row.getInfo(nameId)))
					continue;
				double v = row.getDouble(col);
				lo = Math.min(lo, v);
				hi = Math.max(hi, v);
				sum += v;
			}
			min.put(col, lo);
			max.put(col, hi);
			total.put(col, sum);
		}
	}

	public double getMin(String col) {
		Double d = min.get(col);
		return d == null ? 0 : d;
	}

	public double getMax(String col) {
		Double d = max.get(col);
		return d == null ? 0 : d;
	}

	public double getTotal(String col) {
		Double d = total.get(col);
		return d == null ? 0 : d;
	}
}
