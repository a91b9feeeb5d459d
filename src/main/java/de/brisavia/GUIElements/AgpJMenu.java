package de.brisavia.GUIElements;

import javax.swing.JMenu;

/**
 * A JMenu in the look of the GUI.
 */
public class AgpJMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	public AgpJMenu(String text) {
		super(text);
		setBackground(AgpGUIColors.creme);
	}
}
