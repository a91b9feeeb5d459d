/*
 * Makes the group cells of a two-column row header span several rows by enlarging getCellRect, so
 * Swing's own painting and hit testing treat each group cell as one tall rectangle. Horizontal
 * lines are switched off and drawn by hand in paintComponent: under a group's last row a line
 * crosses the whole width, otherwise it starts at column 1.
 */
package de.brisavia.tableView;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Row header of a data view. With two columns, each cell of column 0 (the row group) spans the
 * nRows rows of its group; grid lines inside a group are left out there.
 */
public class AgpMultiSpanCellTable extends JTable {
	private static final long serialVersionUID = 1L;

	private int nRows;

	public AgpMultiSpanCellTable(TableModel model, int nRows) {
		super(model);
		this.nRows = Math.max(1, nRows);
		setShowHorizontalLines(false);
	}

	public void setnRows(int nRows) {
		this.nRows = Math.max(1, nRows);
		repaint();
	}

	private boolean spans(int column) {
		return column == 0 && nRows > 1 && getColumnCount() == 2;
	}

	@Override
	public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
		if (!spans(column) || row < 0 || row >= getRowCount())
			return super.getCellRect(row, column, includeSpacing);
		// Rounds down to the first row of the group; with nRows 3, row 7 gives first 6 and last 8,
		// and last is cut back to the final row when the row count is not a multiple of nRows.
		int first = row - row % nRows;
		int last = Math.min(first + nRows, getRowCount()) - 1;
		return super.getCellRect(first, column, includeSpacing).union(super.getCellRect(last, column, includeSpacing));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Rectangle clip = g.getClipBounds();
		int rMin = Math.max(0, rowAtPoint(clip.getLocation()));
		int rMax = rowAtPoint(new java.awt.Point(clip.x, clip.y + clip.height - 1));
		if (rMax < 0)
			rMax = getRowCount() - 1;
		g.setColor(getGridColor());
		for (int row = rMin; row <= rMax; row++) {
			Rectangle r = super.getCellRect(row, 0, true);
			int x = spans(0) && (row + 1) % nRows != 0 ? super.getCellRect(row, 1, true).x : 0;
			g.fillRect(x, r.y + r.height - 1, getWidth() - x, 1);
		}
	}
}
