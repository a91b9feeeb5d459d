/*
 * Shows a wrapped model's rows through a view-to-model permutation. A header click or a model
 * change drops the permutation, and checkMapping rebuilds it lazily on the next row access, sorted
 * by the parsed cell values. Every row read or write goes through modelIndex, and getModelToView
 * builds the inverse on demand.
 */
package de.brisavia.tableView;

import de.brisavia.utils.AgpDecimalFormat;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Sorted view of a table model: a click on a column header sorts the rows by that column, a
 * second click reverses the order, a click with Ctrl restores the model order. The row header
 * follows through modelIndex. Numbers sort by value, rows without a value go last.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {
	private static final long serialVersionUID = 1L;

	private final TableModel model;
	/**
	 * Empty until checkMapping sizes it to the model. It holds Integer rather than int so that
	 * Arrays.sort can take a comparator.
	 */
	private Integer[] viewToModel = new Integer[0];
	private int[] modelToView;
	private int sortColumn = -1;
	private boolean ascending = true;
	private AgpDataView agpDataView;
	private AgpMultiSpanCellTable rowHeaderTable;
	private AgpDecimalFormat DF;
	private JTableHeader tableHeader;
	private final MouseAdapter headerListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Double clicks do not sort, and neither does the click that ends a column resize
			// drag.
			if (e.getClickCount() != 1 || tableHeader.getResizingColumn() != null)
				return;
			JTable table = tableHeader.getTable();
			int col = tableHeader.columnAtPoint(e.getPoint());
			if (col < 0)
				return;
			// Columns may have been moved in the view, so the sort key is the model column.
			col = table.convertColumnIndexToModel(col);
			if (e.isControlDown())
				sortColumn = -1;
			else {
				// A new column starts ascending and the same column toggles: a first click on
				// column 2 gives true, a second click gives false.
				ascending = col != sortColumn || !ascending;
				sortColumn = col;
			}
			sort();
		}
	};

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
	}

	public void setAgpDataView(AgpDataView view) {
		agpDataView = view;
	}

	public void setRowHeaderTable(AgpMultiSpanCellTable rowHeaderTable) {
		this.rowHeaderTable = rowHeaderTable;
	}

	public void setDF(AgpDecimalFormat DF) {
		this.DF = DF;
	}

	public void setTableHeader(JTableHeader header) {
		if (tableHeader != null)
			tableHeader.removeMouseListener(headerListener);
		tableHeader = header;
		if (header != null)
			header.addMouseListener(headerListener);
	}

	public JTableHeader getTableHeader() {
		return tableHeader;
	}

	/**
	 * Height of the column header cells.
	 */
	public void cellsSetPreferredSize(Dimension d) {
		// Only a GroupableTableHeader takes the height; the width of d is not used.
		if (tableHeader instanceof GroupableTableHeader)
			((GroupableTableHeader) tableHeader).setCellHeight(d.height);
	}

	private void checkMapping() {
		// Only a mismatch in row count triggers a rebuild, so a model with zero rows matches the
		// empty array and nothing is rebuilt.
		if (viewToModel.length != model.getRowCount()) {
			viewToModel = new Integer[model.getRowCount()];
			for (int i = 0; i < viewToModel.length; i++)
				viewToModel[i] = i;
			modelToView = null;
			// A structure change may leave fewer columns, so a sort column out of range falls back
			// to model order.
			if (sortColumn >= model.getColumnCount())
				sortColumn = -1;
			if (sortColumn != -1)
				order();
		}
	}

	/**
	 * NaN for cells without a number.
	 */
	private float value(Object o) {
		if (o instanceof float[])
			return ((float[]) o)[0];
		if (o instanceof String && DF != null) {
			// Parses from the start of the trimmed text; a string with no leading number gives
			// null and so NaN.
			Number n = DF.parse(((String) o).trim(), new ParsePosition(0));
			if (n != null)
				return n.floatValue();
		}
		return Float.NaN;
	}

	private void order() {
		int n = viewToModel.length;
		float[] values = new float[n];
		String[] texts = new String[n];
		for (int i = 0; i < n; i++) {
			// Each cell is read once here, so the comparator works on arrays instead of asking the
			// model on every comparison.
			Object o = model.getValueAt(i, sortColumn);
			values[i] = value(o);
			texts[i] = o instanceof String ? (String) o : null;
		}
		Comparator<Integer> byValue = (a, b) -> {
			// Cells without a number go last in both directions: ascending 3, "n/a", 1 gives 1, 3,
			// "n/a". Two such cells compare as text, and cells with no text come after those with
			// text.
			boolean na = Float.isNaN(values[a]), nb = Float.isNaN(values[b]);
			if (na || nb) {
				if (!na || !nb)
					return na ? 1 : -1;
				if (texts[a] == null || texts[b] == null)
					return texts[a] == null ? (texts[b] == null ? 0 : 1) : -1;
				return ascending ? texts[a].compareTo(texts[b]) : texts[b].compareTo(texts[a]);
			}
			return ascending ? Float.compare(values[a], values[b]) : Float.compare(values[b], values[a]);
		};
		// Arrays.sort on objects is stable, so rows with equal values keep their model order.
		Arrays.sort(viewToModel, byValue);
		modelToView = null;
	}

	private void sort() {
		// Dropping the mapping makes checkMapping rebuild the identity order and sort it, unless
		// sortColumn is -1.
		viewToModel = new Integer[0];
		checkMapping();
		if (agpDataView != null)
			agpDataView.getAgpDataCube().resetOldColRow();
		fireTableDataChanged();
		if (rowHeaderTable != null)
			rowHeaderTable.repaint();
	}

	public int modelIndex(int viewRow) {
		checkMapping();
		return viewRow >= 0 && viewRow < viewToModel.length ? viewToModel[viewRow] : viewRow;
	}

	public int getModelToView(int modelRow) {
		checkMapping();
		if (modelToView == null) {
			modelToView = new int[viewToModel.length];
			for (int i = 0; i < viewToModel.length; i++)
				modelToView[viewToModel[i]] = i;
		}
		return modelRow >= 0 && modelRow < modelToView.length ? modelToView[modelRow] : modelRow;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// Any model change may reorder or resize the data, so the mapping is dropped and rebuilt
		// on the next access.
		viewToModel = new Integer[0];
		// HEADER_ROW marks a structure change, which must be passed on as such so the view
		// rebuilds its columns.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
			fireTableStructureChanged();
		else
			fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return model.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int col) {
		return model.getColumnName(col);
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return model.getColumnClass(col);
	}

	@Override
	public Object getValueAt(int row, int col) {
		return model.getValueAt(modelIndex(row), col);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return model.isCellEditable(modelIndex(row), col);
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		model.setValueAt(value, modelIndex(row), col);
	}
}
