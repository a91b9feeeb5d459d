/*
 * Mouse listener on the row header table that resizes a header column by dragging its right edge.
 * Moving the mouse shows a resize cursor within MARGIN pixels of an edge. Pressing records that
 * column, and dragging sets its width and widens the scroll pane's row-header viewport to match.
 * Releasing hands the final width to the view. setEnabled must run before any mouse event, because
 * it fetches the header table that the other handlers use.
 */
package de.brisavia.tableView;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.event.MouseInputAdapter;

/**
 * Dragging the right border of a row-header column sets its width: the row groups (column 0 of
 * two) or the rows. On release the view wraps the codes to the new width.
 */
public class AgpRowHeaderResizer extends MouseInputAdapter {

	private static final int MARGIN = 3;
	private final JScrollPane pane;
	private final AgpDataView view;
	private AgpMultiSpanCellTable header;
	private int column = -1;

	public AgpRowHeaderResizer(JScrollPane pane, AgpDataView view) {
		this.pane = pane;
		this.view = view;
	}

	public void setEnabled(boolean enabled) {
		// Removing first means repeated calls never register this listener twice.
		header = view.getRowHeaderTable();
		header.removeMouseListener(this);
		header.removeMouseMotionListener(this);
		if (enabled) {
			header.addMouseListener(this);
			header.addMouseMotionListener(this);
		}
	}

	/**
	 * Tests the edges of row 0 only; column widths are the same in every row.
	 */
	private int borderColumn(MouseEvent e) {
		for (int c = 0; c < header.getColumnCount(); c++) {
			Rectangle r = header.getCellRect(0, c, true);
			if (Math.abs(e.getX() - (r.x + r.width)) <= MARGIN)
				return c;
		}
		return -1;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		Cursor resize = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
		if (borderColumn(e) >= 0)
			header.setCursor(resize);
		else if (header.getCursor() == resize)
			header.setCursor(Cursor.getDefaultCursor());
	}

	@Override
	public void mousePressed(MouseEvent e) {
		column = borderColumn(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (column < 0)
			return;
		// The width runs from the column's left edge to the pointer and is never less than 10
		// pixels.
		int w = Math.max(10, e.getX() - header.getCellRect(0, column, true).x);
		header.getColumnModel().getColumn(column).setPreferredWidth(w);
		header.getColumnModel().getColumn(column).setWidth(w);
		pane.getRowHeader().setPreferredSize(new Dimension(header.getPreferredSize().width, pane.getRowHeader().getHeight()));
		pane.revalidate();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (column < 0)
			return;
		// The stored width is 3 pixels less than the column. With two columns, column 0 is the
		// row-group dimension; otherwise the column holds the rows.
		int w = header.getColumnModel().getColumn(column).getWidth() - 3;
		int dim = header.getColumnCount() == 2 && column == 0 ? AgpDataView.VERTICAL_DIM_GROUP : AgpDataView.VERTICAL_DIM;
		view.setViewOptions_Row_width(dim, w);
		column = -1;
		if (dim == AgpDataView.VERTICAL_DIM)
			view.setRowWidth(w);
		else {
			view.getCodeWidth()[dim] = w;
			view.setTableFont();
		}
	}
}
