package de.brisavia.GUIElements;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list of strings in the look of the GUI.
 */
public class AgpJList extends JList<String> {

	private static final long serialVersionUID = 1L;

	public AgpJList() {
		super();
		setBackground(AgpGUIColors.creme);
	}

	public AgpJList(ListModel<String> model) {
		super(model);
		setBackground(AgpGUIColors.creme);
	}
}
