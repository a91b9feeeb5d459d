package de.brisavia.tableView;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;

/**
 * Dragging the lower border of a row in the row header sets the height of all rows of both
 * tables; the view keeps the height for its "Table View Fix" option.
 */
public class AgpRowHeigth extends MouseInputAdapter {

	private static final int MARGIN = 3;
	private final AgpMultiSpanCellTable rowHeader;
	private final JTable table;
	private final AgpDataView view;
	private int startY = -1;
	private int startHeight;

	public AgpRowHeigth(AgpMultiSpanCellTable rowHeader, AgpJTable table, AgpDataView view) {
		this.rowHeader = rowHeader;
		this.table = table;
		this.view = view;
	}

	public void setEnabled(boolean enabled) {
		rowHeader.removeMouseListener(this);
		rowHeader.removeMouseMotionListener(this);
		if (enabled) {
			rowHeader.addMouseListener(this);
			rowHeader.addMouseMotionListener(this);
		}
	}

	/**
	 * True near the lower border of a row.
	 */
	private boolean onBorder(MouseEvent e) {
		int row = rowHeader.rowAtPoint(e.getPoint());
		if (row < 0)
			return false;
		java.awt.Rectangle r = rowHeader.getCellRect(row, rowHeader.getColumnCount() - 1, true);
		return e.getY() >= r.y + r.height - MARGIN;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		Cursor resize = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
		if (onBorder(e))
			rowHeader.setCursor(resize);
		else if (rowHeader.getCursor() == resize)
			rowHeader.setCursor(Cursor.getDefaultCursor());
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (onBorder(e)) {
			startY = e.getY();
			startHeight = rowHeader.getRowHeight();
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (startY < 0)
			return;
		int row = Math.max(1, rowHeader.rowAtPoint(new java.awt.Point(0, startY)) + 1);
		int h = Math.max(5, startHeight + (e.getY() - startY) / row);
		rowHeader.setRowHeight(h);
		table.setRowHeight(h);
		view.setViewOptions_Row_Hight(1, h);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		startY = -1;
	}
}
