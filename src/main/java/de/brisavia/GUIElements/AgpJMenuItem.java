package de.brisavia.GUIElements;

import javax.swing.JMenuItem;

/**
 * A JMenuItem in the look of the GUI.
 */
public class AgpJMenuItem extends JMenuItem {

	private static final long serialVersionUID = 1L;

	public AgpJMenuItem(String text) {
		super(text);
		setBackground(AgpGUIColors.creme);
	}
}
