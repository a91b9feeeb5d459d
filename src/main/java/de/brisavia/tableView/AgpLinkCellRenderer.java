package de.brisavia.tableView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a data cell: the value in the view's number format, a second line with the comparison
 * where the compare mode has one, cells that link to another table underlined in blue. Cells take
 * the classification colour of their value when the view uses classification colours; style rows
 * are bold, aggregate rows shaded.
 */
public class AgpLinkCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	private final AgpDataView view;
	private Font font;

	public AgpLinkCellRenderer(AgpDataView view) {
		this.view = view;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	/**
	 * Takes the font of the view.
	 */
	public void setFont() {
		font = view.compFont;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
		Font f = font != null ? font : table.getFont();
		setBackground(isSelected ? table.getSelectionBackground() : view.getMyAgpColors().getTableBackground());
		setForeground(isSelected ? table.getSelectionForeground() : Color.black);
		if (value == null) {
			setFont(f);
			return this;
		}
		AgpTableModel model = view.getDataModel();
		int mRow = view.getSorter().modelIndex(row);
		int mCol = table.convertColumnIndexToModel(column);
		String first, second = "";
		float v = Float.NaN;
		if (value instanceof float[]) {
			v = ((float[]) value)[0];
			first = model.getFirstString(mRow, mCol);
			second = model.getSecondString(mRow, mCol);
		} else
			first = value.toString();
		if (view.getStyleCell(row) == AgpDataCube.BOLD)
			f = f.deriveFont(Font.BOLD);
		if (!isSelected) {
			if (view.isUseClassificationColors() && !Float.isNaN(v) && !(v == 0 && first.isEmpty()))
				setBackground(view.getAgpMapClasses().colorForValue(v));
			else if (view.getAggregCell(row) != 0) {
				Color b = getBackground();
				setBackground(new Color(b.getRed() * 9 / 10, b.getGreen() * 9 / 10, b.getBlue() * 9 / 10));
			}
		}
		setFont(f);
		String link = view.getLink(row, column);
		if (!link.isEmpty()) {
			setForeground(Color.blue);
			setToolTipText("Double click to open " + link);
			first = "<u>" + first + "</u>";
			second = second.isEmpty() ? "" : "<u>" + second + "</u>";
		} else
			setToolTipText(null);
		if (second.isEmpty() && link.isEmpty())
			setText(first);
		else
			setText("<html><div align=right>" + first + (second.isEmpty() ? "" : "<br>" + second) + "</div></html>");
		return this;
	}
}
