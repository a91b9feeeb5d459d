package de.brisavia.map;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Configures the clustering of AssignPre per cover type: the ring distances in raster cells from
 * which and up to which cells are clustered, and the shares of gaps left at the start and at the
 * end distance. Cover types with an end distance of 0 are only spread at random. "ok" writes the
 * table back to AssignPre.
 */
public class AssignPreDLG extends JDialog {
	private static final long serialVersionUID = 1L;
	private static final String[] columns = { "Cover", "Start distance", "End distance", "Start gap share", "End gap share" };
	private final AssignPre owner;
	private final Object[][] rows;

	public AssignPreDLG(AssignPre owner) {
		super(owner, "Clustering of cover types", true);
		this.owner = owner;
		rows = new Object[owner.nCrop][];
		for (int i = 0; i < owner.nCrop; i++)
			rows[i] = new Object[] { owner.capriCrops[i], owner.startRaster[i], owner.endRaster[i], owner.startDisperse[i], owner.endDisperse[i] };
	}

	public void show(AssignPre owner) {
		JTable table = new JTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				return rows.length;
			}

			public int getColumnCount() {
				return columns.length;
			}

			@Override
			public String getColumnName(int c) {
				return columns[c];
			}

			@Override
			public Class<?> getColumnClass(int c) {
				return c == 0 ? String.class : c < 3 ? Integer.class : Float.class;
			}

			@Override
			public boolean isCellEditable(int r, int c) {
				return c > 0;
			}

			public Object getValueAt(int r, int c) {
				return rows[r][c];
			}

			@Override
			public void setValueAt(Object v, int r, int c) {
				if (v != null)
					rows[r][c] = v;
			}
		});
		table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int r, int c) {
				Component comp = super.getTableCellRendererComponent(t, v, sel, focus, r, c);
				Color color = owner.capriColors[r];
				comp.setBackground(color == null ? Color.white : color);
				return comp;
			}
		});
		JButton ok = new JButton("ok"), cancel = new JButton("cancel");
		ok.addActionListener(e -> {
			if (table.isEditing())
				table.getCellEditor().stopCellEditing();
			apply();
			dispose();
		});
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(560, 400));
		getContentPane().add(sp, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/** Writes the table into AssignPre's clustering parameters. */
	void apply() {
		for (int i = 0; i < rows.length; i++) {
			owner.startRaster[i] = (Integer) rows[i][1];
			owner.endRaster[i] = (Integer) rows[i][2];
			owner.startDisperse[i] = (Float) rows[i][3];
			owner.endDisperse[i] = (Float) rows[i][4];
		}
	}
}
