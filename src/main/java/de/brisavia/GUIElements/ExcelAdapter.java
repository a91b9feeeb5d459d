package de.brisavia.GUIElements;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Excel-like copy and paste for a table: Ctrl-C copies the selected cells as tab-separated lines
 * to the system clipboard, Ctrl-V writes tab-separated lines from the clipboard into the table
 * through setValueAt, starting at the first selected cell.
 */
public class ExcelAdapter implements ActionListener {

	private final JTable table;

	public ExcelAdapter(JTable table) {
		this.table = table;
		table.registerKeyboardAction(this, "Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK),
				JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(this, "Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK),
				JComponent.WHEN_FOCUSED);
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if ("Copy".equals(e.getActionCommand())) {
				copy();
			} else if ("Paste".equals(e.getActionCommand())) {
				paste();
			}
		} catch (Exception ex) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	private void copy() {
		StringBuilder sb = new StringBuilder();
		for (int row : table.getSelectedRows()) {
			String sep = "";
			for (int col : table.getSelectedColumns()) {
				Object v = table.getValueAt(row, col);
				// a data view holds each cell as a float[] whose first entry is the value
				sb.append(sep).append(v == null ? "" : v instanceof float[] ? String.valueOf(((float[]) v)[0]) : v.toString());
				sep = "\t";
			}
			sb.append("\n");
		}
		StringSelection sel = new StringSelection(sb.toString());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
	}

	private void paste() throws Exception {
		int[] rows = table.getSelectedRows(), cols = table.getSelectedColumns();
		if (rows.length == 0 || cols.length == 0) {
			return;
		}
		String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length && rows[0] + i < table.getRowCount(); i++) {
			String[] cells = lines[i].split("\t", -1);
			for (int j = 0; j < cells.length && cols[0] + j < table.getColumnCount(); j++) {
				table.setValueAt(cells[j], rows[0] + i, cols[0] + j);
			}
		}
		table.repaint();
	}
}
