/*
 * Builds and shows a modal dialog in which each control writes one label option into the map's
 * class settings under a fixed key and then calls changed(), which resets the chart's Bi and
 * repaints the owner container so the map is redrawn at once. show(owner) must run before any
 * control fires, since changed() repaints the owner it stores. Stored values are clamped into each
 * control's range before the control is built. The ok button hands over to the parent dialog's
 * okPressed() and then disposes this dialog.
 */
package de.brisavia.map;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * Options of the region labels of a map: text, size, offset, shadow, line breaks, values, anchor
 * and the placement that removes overlaps. Every change is drawn at once.
 */
public class AgpMapLabelsDLG extends JDialog {
	private static final long serialVersionUID = 1L;
	private final AgpMapDLG parent;
	private final AgpMapClasses AMC;
	private Container owner;

	public AgpMapLabelsDLG(AgpMapDLG parent) {
		super((Frame) null, "Label options", true);
		this.parent = parent;
		this.AMC = parent.getAgpMapClasses();
	}

	/**
	 * Sets the chart's Bi to null before repainting. Depends on show() having set owner; before
	 * that it is null.
	 */
	private void changed() {
		AMC.getChart().setBi(null);
		owner.repaint();
	}

	private void addRow(JPanel p, String text, java.awt.Component c) {
		JLabel l = new JLabel(text);
		l.setFont(getFont());
		c.setFont(getFont());
		p.add(l);
		p.add(c);
	}

	/**
	 * With isInt every argument is truncated to int, so a stored 2.7 starts the spinner at 2. The
	 * listener casts getValue() to Integer or Double to match the model type that was chosen.
	 */
	private JSpinner spinner(final String key, double value, double min, double max, double step, final boolean isInt) {
		final JSpinner s = new JSpinner(isInt ? new SpinnerNumberModel((int) value, (int) min, (int) max, (int) step)
				: new SpinnerNumberModel(value, min, max, step));
		s.addChangeListener(e -> {
			if (isInt)
				AMC.putInt(key, (Integer) s.getValue());
			else
				AMC.putDouble(key, (Double) s.getValue());
			changed();
		});
		return s;
	}

	private JCheckBox checkBox(final String key) {
		final JCheckBox c = new JCheckBox("", AMC.getBoolean(key));
		c.addItemListener(e -> {
			AMC.putBoolean(key, c.isSelected());
			changed();
		});
		return c;
	}

	public void show(Container owner) {
		this.owner = owner;
		JPanel p = new JPanel(new GridLayout(0, 2, 8, 4));
		p.setBorder(new EmptyBorder(10, 10, 10, 10));
		final JComboBox<String> mode = new JComboBox<String>(new String[] { "Codes", "Long texts", "Long texts (codes)" });
		// Clamps a stored mode into 0..2 so a bad saved value still selects an entry, e.g. 5 gives
		// 2 and -1 gives 0.
		mode.setSelectedIndex(Math.max(0, Math.min(2, AMC.getInt("LabelMode"))));
		mode.addActionListener(e -> {
			AMC.putInt("LabelMode", mode.getSelectedIndex());
			changed();
		});
		addRow(p, "Label text", mode);
		// The value is raised to at least the spinner minimum of 0.1, because SpinnerNumberModel
		// throws IllegalArgumentException for a value outside min..max.
		addRow(p, "Font size (% of largest region)", spinner("FontSizeForLabels", Math.max(0.1, AMC.getDouble("FontSizeForLabels")), 0.1, 100, 0.5, false));
		addRow(p, "Shift left (% of largest region)", spinner("XForLabels", AMC.getInt("XForLabels"), -100, 100, 1, true));
		addRow(p, "Shift up (% of largest region)", spinner("YForLabels", AMC.getInt("YForLabels"), -100, 100, 1, true));
		addRow(p, "Shadow", checkBox("LabelShadow"));
		addRow(p, "Break long labels into lines", checkBox("breakRegionLabels"));
		addRow(p, "Show values below labels", checkBox("ShowNumbers"));
		addRow(p, "Anchor at mass center (else inside point)", checkBox("MassCenter"));
		// Clamped to -1..10 for the same reason, e.g. a stored 12 starts the spinner at 10.
		JSpinner dist = spinner("distWeight", Math.max(-1, Math.min(10, AMC.getDouble("distWeight"))), -1, 10, 0.1, false);
		dist.setToolTipText("> 0: move overlapping labels, weighting the distance moved; < 0: push them apart; 0: keep them in place");
		addRow(p, "Overlap removal (distance weight)", dist);
		addRow(p, "Step factor of the overlap removal", spinner("fudge", Math.max(0.01, Math.min(10, AMC.getDouble("fudge"))), 0.01, 10, 0.1, false));
		JButton ok = new JButton("ok");
		ok.setFont(getFont());
		ok.addActionListener(e -> {
			parent.okPressed();
			dispose();
		});
		// An empty label fills the left cell of the two-column grid so that ok sits in the right
		// column.
		p.add(new JLabel());
		p.add(ok);
		// Clears any earlier content so that calling show again does not add a second panel.
		getContentPane().removeAll();
		getContentPane().add(p);
		setLocation(new Point(150, 150));
		pack();
		setVisible(true);
	}
}
