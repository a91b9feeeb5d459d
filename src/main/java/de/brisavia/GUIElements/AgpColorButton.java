package de.brisavia.GUIElements;

import javax.swing.JButton;

/**
 * A button that shows the colour it stands for as its background.
 */
public class AgpColorButton extends JButton {

	private static final long serialVersionUID = 1L;

	public AgpColorButton(String text) {
		super(text);
		setOpaque(true);
		setContentAreaFilled(true);
	}
}
