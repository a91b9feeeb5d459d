/*
 * Builds a resizable, non-closable internal frame that borrows the checkbox panel owned by
 * gamsTrac.agpGDXViewer, stacks its boxes in a four-row grid and pins the frame, 300 pixels wide,
 * to the desktop's top-right corner.
 */
package de.brisavia.gamstrac;

import de.brisavia.GUIElements.AgpGUIColors;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;

class OptionsFrame extends JInternalFrame {
	private static final long serialVersionUID = 1L;

	OptionsFrame(GamsTrac gamsTrac) {
		super("Options", true, false, true, true);
		JPanel topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(300, 150));
		topPanel.setBackground(AgpGUIColors.creme);
		
        gamsTrac.agpGDXViewer.getCheckBoxPanel().setLayout(new GridLayout(4, 1));
        topPanel.add(gamsTrac.agpGDXViewer.getCheckBoxPanel());

		getContentPane().add(topPanel);
		setSize(topPanel.getPreferredSize());
		setLocation(gamsTrac.myDesktopPane.getWidth() - 300, 0);
		setVisible(true);        
	}
}
