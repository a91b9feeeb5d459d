/*
 * Header UI for GroupableTableHeader that draws a band of group cells on top and the ordinary
 * column cells below it. Group cells use the header's default renderer with row -2 and the group
 * index as the column, so a renderer can tell them from column cells, which get row -1. The
 * preferred height is the column height plus the header's group height. When no grouped size has
 * been set, the band is as tall as one column cell.
 */
package de.brisavia.tableView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Paints a GroupableTableHeader: the group cells (rendered as row -2, column = group) over the
 * column cells.
 */
public class GroupableTableHeaderUI extends BasicTableHeaderUI {

	private Dimension groupedPreferredSize;

	public void setGroupedPreferredSize(Dimension d) {
		groupedPreferredSize = d;
	}

	int getGroupHeight() {
		return groupedPreferredSize != null ? groupedPreferredSize.height : columnHeight();
	}

	private GroupableTableHeader gth() {
		return (GroupableTableHeader) header;
	}

	private int columnHeight() {
		// The height is the larger of the header's fixed cell height and the preferred height of
		// the rendered first column header.
		int h = gth().getCellHeight();
		TableCellRenderer r = header.getDefaultRenderer();
		JTable table = header.getTable();
		TableColumnModel cm = header.getColumnModel();
		if (r != null && table != null && cm.getColumnCount() > 0) {
			TableColumn c = cm.getColumn(0);
			h = Math.max(h, r.getTableCellRendererComponent(table, c.getHeaderValue(), false, false, -1, 0)
					.getPreferredSize().height);
		}
		return h;
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		return new Dimension(header.getColumnModel().getTotalColumnWidth(), columnHeight() + gth().getGroupHeight());
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		TableColumnModel cm = header.getColumnModel();
		JTable table = header.getTable();
		if (cm.getColumnCount() == 0 || table == null)
			return;
		Rectangle clip = g.getClipBounds();
		int n = gth().getColumnsPerHeader();
		int groupHeight = gth().getGroupHeight();
		TableCellRenderer def = header.getDefaultRenderer();
		if (n > 0) {
			// Columns are grouped in runs of n by position in the column model; with 7 columns and
			// n 3 the groups are 0-2, 3-5 and 6, labelled by getColumnGroupValue(first / n).
			for (int first = 0; first < cm.getColumnCount(); first += n) {
				int last = Math.min(first + n, cm.getColumnCount()) - 1;
				Rectangle r = header.getHeaderRect(first).union(header.getHeaderRect(last));
				// getHeaderRect already starts below the band, so the union is moved up to y 0 and
				// given the band's height.
				r.y = 0;
				r.height = groupHeight;
				if (clip == null || r.intersects(clip)) {
					Component comp = def.getTableCellRendererComponent(table, gth().getColumnGroupValue(first / n), false,
							false, -2, first / n);
					rendererPane.paintComponent(g, comp, header, r.x, r.y, r.width, r.height, true);
				}
			}
		}
		TableColumn dragged = header.getDraggedColumn();
		for (int col = 0; col < cm.getColumnCount(); col++) {
			TableColumn column = cm.getColumn(col);
			Rectangle r = header.getHeaderRect(col);
			// A column being dragged is painted at its dragged offset.
			if (column == dragged)
				r.x += header.getDraggedDistance();
			if (clip != null && !r.intersects(clip))
				continue;
			TableCellRenderer renderer = column.getHeaderRenderer() != null ? column.getHeaderRenderer() : def;
			Component comp = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
			rendererPane.paintComponent(g, comp, header, r.x, r.y, r.width, r.height, true);
		}
		// Releases the renderer components that rendererPane collected during painting.
		rendererPane.removeAll();
	}
}
