/*
 * Builds a "Symbols in GDX" internal frame: it clears the viewer's file and table lists, loads
 * symbols for each non-null GDX file, then shows the viewer's symbol area at 800 by 600.
 */
package de.brisavia.gamstrac;

import de.brisavia.gdxio.GdxFile;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;

public class GdxTableFrame extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	protected GdxTableFrame(JFrame frame, GdxFile[] myGdxFiles,
			AgpGDXViewer agpGDXViewer) {
		// Resizable, maximizable and iconifiable, but not closable.
		super("Symbols in GDX", true, false, true, true);
		agpGDXViewer.myGdxFiles.clear();
		agpGDXViewer.symbolTables.clear();
		for (int iFile = 0; iFile < myGdxFiles.length; iFile++) {
			if (myGdxFiles[iFile] != null)
				agpGDXViewer.loadSymbols(myGdxFiles[iFile].getFileName(), false);
		}
		getContentPane().add(agpGDXViewer.getGdxSymbolArea());
		this.setSize(new Dimension(800, 600));
		this.setVisible(true);
	}
}
