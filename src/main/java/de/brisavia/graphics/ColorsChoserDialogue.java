package de.brisavia.graphics;

import de.brisavia.tableView.AgpDataView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to choose the series colours of an {@link AgpJFreeChart}: one button per colour of the
 * chart's palette. OK hands the new palette to the chart and redraws the view.
 */
public class ColorsChoserDialogue extends JDialog {

	private static final long serialVersionUID = 1L;

	private final AgpJFreeChart myAgpJFreeChart;
	private final AgpDataView myAgpDataView;
	/** The palette being edited; the chart gets it on OK. */
	private final Paint[] paints;

	public ColorsChoserDialogue(Frame frame, AgpJFreeChart AJFC, AgpDataView ADV) {
		super(frame, "Series colors", true);
		myAgpJFreeChart = AJFC;
		myAgpDataView = ADV;
		paints = AJFC.getPaints().clone();
	}

	private void showMe(Container cPane) {
		cPane.removeAll();
		JPanel colors = new JPanel(new GridLayout(0, 6, 4, 4));
		colors.setBorder(new EmptyBorder(10, 10, 10, 10));
		for (int i = 0; i < paints.length; i++) {
			final int index = i;
			final JButton b = new JButton("" + (i + 1));
			b.setFont(getFont());
			b.setBackground((Color) paints[i]);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Color c = JColorChooser.showDialog(ColorsChoserDialogue.this,
							"Color of series " + (index + 1), (Color) paints[index]);
					if (c != null) {
						paints[index] = c;
						b.setBackground(c);
					}
				}
			});
			colors.add(b);
		}
		cPane.add(colors, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout());
		JButton okB = new JButton("ok");
		okB.setFont(getFont());
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed();
				dispose();
			}
		});
		buttons.add(okB);
		JButton cancelB = new JButton("cancel");
		cancelB.setFont(getFont());
		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(cancelB);
		cPane.add(buttons, BorderLayout.SOUTH);
	}

	/** Hands the palette to the chart and redraws the view with it. */
	private void okPressed() {
		myAgpJFreeChart.setPaints(paints.clone());
		myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
	}

	/** Builds the dialog and shows it (modal) relative to owner. */
	public void show(Container owner) {
		showMe(getContentPane());
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
		toFront();
	}
}
