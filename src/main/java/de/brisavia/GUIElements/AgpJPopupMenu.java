package de.brisavia.GUIElements;

import javax.swing.JPopupMenu;

/**
 * A popup menu in the look of the GUI.
 */
public class AgpJPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;

	public AgpJPopupMenu() {
		super();
		setBackground(AgpGUIColors.creme);
	}
}
