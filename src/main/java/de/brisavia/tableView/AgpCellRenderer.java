package de.brisavia.tableView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Renders codes of a view dimension as wrapped multi-line text: the column header (row -1), the
 * column-group header (row -2, column = group) and the row header, where column 0 holds the row
 * groups when rows are grouped. Rows of style 1 are bold, aggregate rows blue; the tooltip and pdf
 * link come from the view.
 */
public class AgpCellRenderer extends JPanel implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	/**
	 * The component painted for a cell; it keeps the pdf link of its cell.
	 */
	public static class MultilineHeader extends JTextArea {
		private static final long serialVersionUID = 1L;
		private String pdfLink = "";

		public MultilineHeader() {
			setLineWrap(true);
			setWrapStyleWord(true);
			setOpaque(true);
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 1,
					java.awt.Color.gray), BorderFactory.createEmptyBorder(1, 2, 1, 2)));
		}

		public String getPdfLink() {
			return pdfLink;
		}
	}

	private final AgpDataView view;
	private final MultilineHeader label = new MultilineHeader();
	private int dimension = AgpDataView.HORIZONTAL_DIM;
	private Dimension groupSize;

	public AgpCellRenderer(AgpDataView view) {
		this.view = view;
	}

	public void setDimension(int viewDim) {
		dimension = viewDim;
	}

	public void setPreferredGroupSize(Dimension d) {
		groupSize = d;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		int dim = dimension;
		int pos = column;
		Font font = view.compFont != null ? view.compFont.deriveFont(Font.BOLD) : table.getFont();
		if (row == -2) {
			dim = AgpDataView.HORIZONTAL_DIM_GROUP;
			label.setPreferredSize(groupSize);
		} else if (row == -1) {
			pos = table.convertColumnIndexToModel(column);
			label.setPreferredSize(isPreferredSizeSet() ? getPreferredSize() : null);
		} else {
			if (table.getColumnCount() == 2 && column == 0)
				dim = AgpDataView.VERTICAL_DIM_GROUP;
			pos = view.getSorter() != null ? view.getSorter().modelIndex(row) : row;
			if (view.getStyleCell(row) == AgpDataCube.BOLD)
				font = font.deriveFont(Font.BOLD);
			else if (view.getStyleCell(row) != -1)
				font = font.deriveFont(Font.PLAIN);
			label.setPreferredSize(null);
		}
		label.setFont(font);
		label.setText(value == null ? "" : value.toString().trim());
		label.setBackground(view.getMyAgpColors().getTableHeaderBackground());
		label.setForeground(row >= 0 && view.getAggregCell(row) != 0 ? java.awt.Color.blue
				: view.getMyAgpColors().getTableHeaderForeground());
		String tooltip = view.getTooltip(dim, pos);
		label.pdfLink = view.getPdf(dim, pos);
		label.setToolTipText(tooltip == null || tooltip.isEmpty() ? null : tooltip);
		return label;
	}
}
