package de.brisavia.dataExport;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpJTable;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.table.TableModel;

/**
 * Copies the table of a data view, tab separated, to the system clipboard: the selected cells
 * when more than one is selected, otherwise the whole table headed by the codes of its outer
 * dimensions. Cells are copied as shown; the cube's data index moves while reading.
 */
public class AgpCopySelectedCellsToClipboard {

	private final AgpDataView view;

	public AgpCopySelectedCellsToClipboard(AgpDataView view) {
		this.view = view;
	}

	public void copyToClipBoard() {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(getText()), null);
	}

	/** The text to copy, one line per row, cells separated by tabs. */
	private String getText() {
		AgpDataCube cube = view.getAgpDataCube();
		AgpJTable table = view.getMyTable();
		TableModel rowHeader = view.getRowMergeModel();
		int nRow = view.getDataModel().getNRow();
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		StringBuilder b = new StringBuilder();
		if (rows.length * cols.length < 2) {
			rows = new int[nRow];
			for (int i = 0; i < nRow; i++)
				rows[i] = i;
			cols = new int[table.getColumnCount()];
			for (int i = 0; i < cols.length; i++)
				cols[i] = i;
			for (int viewDim = 4; viewDim < cube.getNViewportDim(); viewDim++)
				if (cube.getNMerged(viewDim) > 0)
					b.append(cube.getTextViewDim(viewDim)).append('\t').append(cube.getCodeAndOrKey(viewDim)).append('\n');
		}
		for (int c = 0; c < rowHeader.getColumnCount(); c++)
			b.append(c == 0 && rowHeader.getColumnCount() > 1 ? cube.getTextViewDim(0) : cube.getTextViewDim(1)).append('\t');
		int nCols = cube.getViewDimLen(3);
		for (int col : cols) {
			int modelCol = table.convertColumnIndexToModel(col);
			String name = table.getColumnName(col);
			if (cube.getNMerged(2) > 0 && nCols > 0)
				name = cube.getCodeSel(2, modelCol / nCols) + " " + name;
			b.append(name.replace('\n', ' ')).append('\t');
		}
		b.setCharAt(b.length() - 1, '\n');
		for (int row : rows) {
			if (row >= nRow)
				continue;
			for (int c = 0; c < rowHeader.getColumnCount(); c++)
				b.append(String.valueOf(rowHeader.getValueAt(row, c)).replace('\n', ' ')).append('\t');
			int modelRow = view.getSorter().modelIndex(row);
			for (int col : cols) {
				String s = view.getDataModel().getFirstString(modelRow, table.convertColumnIndexToModel(col));
				b.append(s == null ? "" : s).append('\t');
			}
			b.setCharAt(b.length() - 1, '\n');
		}
		return b.toString();
	}
}
