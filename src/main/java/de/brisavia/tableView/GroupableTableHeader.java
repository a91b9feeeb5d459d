package de.brisavia.tableView;

import java.awt.Rectangle;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Column header with a second row above the columns: one cell per column group (the codes of the
 * column groups of the view), each spanning the columns of its group.
 */
public class GroupableTableHeader extends JTableHeader {
	private static final long serialVersionUID = 1L;

	private int columnsPerHeader = 0;
	private int cellHeight = 0;
	private AgpDataView agpDataView;

	public GroupableTableHeader(TableColumnModel model) {
		super(model);
	}

	@Override
	public void updateUI() {
		setUI(new GroupableTableHeaderUI());
	}

	/**
	 * 0 means no group row.
	 */
	public void setColumnsPerHeader(int n) {
		columnsPerHeader = n;
	}

	public int getColumnsPerHeader() {
		return agpDataView == null ? 0 : columnsPerHeader;
	}

	public void setAgpDataView(AgpDataView view) {
		agpDataView = view;
	}

	AgpDataView getAgpDataView() {
		return agpDataView;
	}

	void setCellHeight(int h) {
		cellHeight = h;
	}

	int getCellHeight() {
		return cellHeight;
	}

	public String getColumnGroupValue(int group) {
		return agpDataView.getAgpDataCube().getCodeSel(AgpDataView.HORIZONTAL_DIM_GROUP, group);
	}

	int getGroupHeight() {
		return getColumnsPerHeader() > 0 ? ((GroupableTableHeaderUI) getUI()).getGroupHeight() : 0;
	}

	/**
	 * The column cell, below the group row.
	 */
	@Override
	public Rectangle getHeaderRect(int column) {
		Rectangle r = super.getHeaderRect(column);
		int g = getGroupHeight();
		r.y += g;
		r.height = Math.max(0, r.height - g);
		return r;
	}
}
