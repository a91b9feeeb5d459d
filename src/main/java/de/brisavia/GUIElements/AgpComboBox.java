package de.brisavia.GUIElements;

import de.brisavia.tableView.AgpDataCube;

import java.awt.Dimension;

import javax.swing.JComboBox;

/**
 * Combo box of the GUI forms, and of an outer dimension of a data view, where it is as wide as the
 * longest code of that dimension and grows no wider.
 */
public class AgpComboBox extends JComboBox<String> {
	private static final long serialVersionUID = 1L;

	private boolean fitted = false;

	public AgpComboBox() {
		super();
	}

	public AgpComboBox(String[] items) {
		super(items);
	}

	public AgpComboBox(int viewDim, AgpDataCube cube) {
		super();
		String longest = "";
		for (int i = 0; i < cube.getViewDimLen(viewDim); i++) {
			String code = cube.getCodeSel(viewDim, i).replace('\n', ' ');
			if (code.length() > longest.length())
				longest = code;
		}
		setPrototypeDisplayValue(longest + "  ");
		fitted = true;
	}

	@Override
	public Dimension getMaximumSize() {
		return fitted ? getPreferredSize() : super.getMaximumSize();
	}
}
