package de.brisavia.GUIElements;

import javax.swing.JLabel;

/**
 * A JLabel in the look of the GUI.
 */
public class AgpJLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public AgpJLabel(String text) {
		super(text);
		setBackground(AgpGUIColors.creme);
	}
}
