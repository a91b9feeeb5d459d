package de.brisavia.ggig;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import de.brisavia.tableView.AgpPdfViewFrame;

/**
 * Context help: F1 on a registered component opens the user guide PDF at the bookmark of its link
 * ("jars//GGIG_user_guide.pdf#Working with maps").
 */
public class HelpSystem {

	public static void registerHelp(JComponent comp, final String pdfLink) {

		if (comp == null || pdfLink == null || pdfLink.isEmpty())
			return;
		comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "agpHelp");
		comp.getActionMap().put("agpHelp", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				AgpPdfViewFrame.showPdf(pdfLink);
			}
		});
	}
}
