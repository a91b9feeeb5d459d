package de.brisavia.GUIElements;

import javax.swing.JButton;

/**
 * A JButton in the look of the GUI.
 */
public class AgpPushButton extends JButton {

	private static final long serialVersionUID = 1L;

	public AgpPushButton(String text) {
		super(text);
		setBackground(AgpGUIColors.creme);
	}
}
