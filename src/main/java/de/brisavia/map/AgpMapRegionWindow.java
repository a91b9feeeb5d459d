/*
 * Shows a read-only table of cube values for one map row, an element of view dimension 1. The
 * elements of colDim form the columns and those of rowDim form the rows. newData fills each cell
 * by setting the cube's selection indices, then restores the saved index array and calls
 * resetOldColRow. lastRow remembers the row on display so that repeated calls for the same row do
 * nothing. Changing either dimension goes through refresh, which forces a rebuild.
 */
package de.brisavia.map;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;

import java.awt.BorderLayout;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Info window of a map: the cube values of the region under the mouse, with the elements of view
 * dimension colDim as columns and those of rowDim as rows.
 */
public class AgpMapRegionWindow extends JInternalFrame {
	private static final long serialVersionUID = 1L;
	private final AgpDataView view;
	private int colDim, rowDim;
	/**
	 * -1 is the cleared state, so an initial newData(-1) returns at once.
	 */
	private int lastRow = -1;
	private final JLabel regionLabel = new JLabel(" ");
	private final DefaultTableModel model = new DefaultTableModel() {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public AgpMapRegionWindow(AgpDataView view, int colDim, int rowDim) {
		super("Info window : " + view.getTitle(), true, true, true, true);
		this.view = view;
		this.colDim = colDim;
		this.rowDim = rowDim;
		// Hiding keeps the frame and its table so that it can be shown again.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		JTable table = new JTable(model);
		table.setFont(view.getFont());
		getContentPane().add(regionLabel, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		setSize(400, 200);
	}

	/** Shown in front of the map it belongs to. */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible)
			toFront();
	}

	public void setColDim(int colDim) {
		this.colDim = colDim;
		refresh();
	}

	public void setRowDim(int rowDim) {
		this.rowDim = rowDim;
		refresh();
	}

	/**
	 * Sets lastRow to -2, a value that differs from every row and from -1, so newData cannot skip
	 * the rebuild.
	 */
	private void refresh() {
		int row = lastRow;
		lastRow = -2;
		newData(row);
	}

	/** Shows the values of map row iRow (view dimension 1); -1 clears the window. */
	public void newData(int iRow) {
		if (iRow == lastRow)
			return;
		lastRow = iRow;
		AgpDataCube cube = view.getAgpDataCube();
		if (iRow < 0) {
			regionLabel.setText(" ");
			model.setDataVector(new Object[0][0], new Object[0]);
			return;
		}
		int[] dataIndex = cube.getDataIndex();
		// The loop writes selections into the cube's own index array, so a copy is kept and later
		// copied back into that same array.
		int[] saved = dataIndex.clone();
		regionLabel.setText(cube.getCodeSel(1, iRow).replace('\n', ' '));
		// Takes at least one column; an empty colDim then gets an empty header.
		int nCol = Math.max(1, cube.getViewDimLen(colDim));
		// rowDim 1 is the map dimension already fixed by iRow, so it yields one row. With colDim
		// holding 3 elements this gives a 1×4 table.
		int nRow = rowDim == 1 ? 1 : Math.max(1, cube.getViewDimLen(rowDim));
		Object[] header = new Object[nCol + 1];
		header[0] = cube.getTextViewDim(rowDim);
		Object[][] data = new Object[nRow][nCol + 1];
		for (int c = 0; c < nCol; c++)
			header[c + 1] = cube.getViewDimLen(colDim) > 0 ? cube.getCodeSel(colDim, c).replace('\n', ' ') : "";
		for (int r = 0; r < nRow; r++) {
			data[r][0] = rowDim != 1 && cube.getViewDimLen(rowDim) > 0 ? cube.getCodeSel(rowDim, r).replace('\n', ' ') : "";
			for (int c = 0; c < nCol; c++) {
				// All three indices are set again for each cell, so the selection matches r and c.
				cube.setIndexSel(1, iRow);
				if (rowDim != 1)
					cube.setIndexSel(rowDim, r);
				cube.setIndexSel(colDim, c);
				// String cubes show the raw value; all other types are formatted with the view's
				// DF.
				if (cube.getType() == AgpDataCube.STRING)
					data[r][c + 1] = cube.getValue(cube.getIndex());
				else
					data[r][c + 1] = view.getDF().formatIt(cube.getFloatValue());
			}
		}
		System.arraycopy(saved, 0, dataIndex, 0, saved.length);
		cube.resetOldColRow();
		model.setDataVector(data, header);
	}
}
