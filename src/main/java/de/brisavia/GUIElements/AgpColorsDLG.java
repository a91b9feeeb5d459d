/*
 * Lets the user pick four table colours of a data view in a modal dialog. show builds the content
 * afresh from the view's AgpColors, and each colour button keeps its pending colour as its own
 * background. Only OK copies those backgrounds back through apply; Cancel or closing just
 * disposes, so the view's colours stay as they were.
 */
package de.brisavia.GUIElements;

import de.brisavia.tableView.AgpDataView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog for the table colours of a data view (background, grid, header background and
 * foreground). OK writes them into the view's AgpColors and rebuilds the table.
 */
public class AgpColorsDLG extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * The order here fixes the index of each colour in current, buttons and apply, so all three
	 * must change together.
	 */
	static final String[] NAMES = { "Table background", "Grid", "Header background", "Header text" };

	private final AgpDataView view;
	final AgpColorButton[] buttons = new AgpColorButton[NAMES.length];

	public AgpColorsDLG(JFrame frame, AgpDataView view) {
		super(frame, "Table colors", true);
		this.view = view;
	}

	/**
	 * The content is cleared first, so calling show again rebuilds the rows from the current
	 * colours instead of adding a second set; setVisible then blocks until the modal dialog is
	 * disposed.
	 */
	public void show(Container owner) {
		AgpColors colors = view.getMyAgpColors();
		Color[] current = { colors.getTableBackground(), colors.getTableGridColor(),
				colors.getTableHeaderBackground(), colors.getTableHeaderForeground() };
		Container cPane = getContentPane();
		cPane.removeAll();
		JPanel grid = new JPanel(new GridLayout(NAMES.length, 2, 4, 4));
		for (int i = 0; i < NAMES.length; i++) {
			final AgpColorButton b = new AgpColorButton("     ");
			b.setBackground(current[i]);
			final String name = NAMES[i];
			b.addActionListener(e -> {
				// A null result means the chooser was cancelled, so the button keeps its colour.
				Color c = JColorChooser.showDialog(this, name, b.getBackground());
				if (c != null)
					b.setBackground(c);
			});
			buttons[i] = b;
			grid.add(new JLabel(NAMES[i]));
			grid.add(b);
		}
		cPane.add(grid, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			apply();
			dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		buttonPanel.add(ok);
		buttonPanel.add(cancel);
		cPane.add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	void apply() {
		AgpColors colors = view.getMyAgpColors();
		colors.setTableBackground(buttons[0].getBackground());
		colors.setTableGridColor(buttons[1].getBackground());
		colors.setTableHeaderBackground(buttons[2].getBackground());
		colors.setTableHeaderForeground(buttons[3].getBackground());
		view.verticalUpdate();
	}
}
