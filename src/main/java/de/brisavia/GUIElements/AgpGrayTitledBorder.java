/*
 * Draws the title in dark gray above a plain gray line border.
 */
package de.brisavia.GUIElements;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * A titled border with a gray line.
 */
public class AgpGrayTitledBorder extends TitledBorder {

	private static final long serialVersionUID = 1L;

	public AgpGrayTitledBorder(String title) {
		super(BorderFactory.createLineBorder(Color.gray), title);
		setTitleColor(Color.darkGray);
	}
}
