/*
 * Modal dialog for choosing the statistics of a data view. show builds the content through showMe
 * from the cube's current settings, packs the dialog and opens it. OK passes the choices back
 * through okPressed, which then calls verticalUpdate on the view; cancel only disposes the dialog.
 */
package de.brisavia.stats;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Chooses the statistics rows a data view adds below its rows (sum, mean, median, ...), whether
 * only outliers are shown, whether zeros count as missing values, and the free evaluation.
 */
public class AgpDataViewStatsDLG extends JDialog {

	private static final long serialVersionUID = 1L;
	private final AgpDataView myParent;
	private JCheckBox[] statBoxes;
	private JCheckBox outliersBox;
	private JCheckBox zerosBox;
	private JTextField freeEvalField;

	public AgpDataViewStatsDLG(JFrame frame, AgpDataView parent) {
		super(frame, "Define statistics", true);
		myParent = parent;
	}

	private void showMe(Container cPane) {
		// Clearing the pane first stops a second call to show from adding a second set of boxes.
		cPane.removeAll();
		AgpDataCube cube = myParent.getAgpDataCube();
		AgpDataCube.stats[] all = AgpDataCube.stats.values();
		JPanel boxes = new JPanel(new GridLayout(0, 2));
		statBoxes = new JCheckBox[all.length];
		for (AgpDataCube.stats s : all)
			boxes.add(statBoxes[s.ordinal()] = new JCheckBox(s.name()));
		for (int i : cube.getStatsIndices())
			statBoxes[i].setSelected(true);
		boxes.add(outliersBox = new JCheckBox("Show only outliers", cube.isOnlyShowOutliers()));
		boxes.add(zerosBox = new JCheckBox("Treat zeros as missing values", cube.isZeroAsMissingValue()));
		boxes.add(new JLabel("Free evaluation"));
		boxes.add(freeEvalField = new JTextField(cube.getDataSet().getFreeEvalStatement(), 20));
		cPane.setLayout(new BorderLayout());
		cPane.add(boxes, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			okPressed();
			dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		buttons.add(ok);
		buttons.add(cancel);
		cPane.add(buttons, BorderLayout.SOUTH);
	}

	/** Hands the choices to the cube and rebuilds the view. */
	private void okPressed() {
		AgpDataCube cube = myParent.getAgpDataCube();
		ArrayList<String> chosen = new ArrayList<String>();
		for (JCheckBox box : statBoxes)
			if (box.isSelected())
				chosen.add(box.getText());
		cube.setZeroAsMissingValue(zerosBox.isSelected());
		cube.setOnlyShowOutliers(outliersBox.isSelected());
		cube.getDataSet().setFreeEvalStatement(freeEvalField.getText());
		// The chosen names arrive in enum order as an Object array.
		cube.setStatistics(chosen.toArray());
		// The cube is changed first so that verticalUpdate rebuilds the rows with the new
		// statistics.
		myParent.verticalUpdate();
	}

	public void show(Container owner) {
		showMe(getContentPane());
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}
}
