package de.brisavia.GUIElements;

import javax.swing.JCheckBox;

/**
 * A check box in the look of the GUI.
 */
public class AgpCheckBox extends JCheckBox {

	private static final long serialVersionUID = 1L;

	public AgpCheckBox() {
		super();
		setOpaque(false);
	}
}
