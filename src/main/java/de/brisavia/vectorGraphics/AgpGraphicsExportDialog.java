package de.brisavia.vectorGraphics;

import de.brisavia.utils.AgpPropertyHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.freehep.graphicsbase.util.export.ExportDialog;
import org.freehep.graphicsio.emf.EMFExportFileType;
import org.freehep.graphicsio.exportchooser.ImageExportFileType;
import org.freehep.graphicsio.pdf.PDFExportFileType;
import org.freehep.graphicsio.ps.EPSExportFileType;
import org.freehep.graphicsio.svg.SVGExportFileType;
import org.jfree.chart.ChartPanel;

/**
 * The export dialog of charts and maps: FreeHEP VectorGraphics writes the bitmap (PNG, JPG,
 * GIF, ...) and vector (SVG, PDF, EPS, EMF, ...) formats. The last type and file chosen are kept
 * in the user properties (the ini file). The types are added by hand: FreeHEP's own lookup of
 * them runs through an ImageIO registry that refuses them since Java 9.
 */
public class AgpGraphicsExportDialog extends ExportDialog {

	private static final long serialVersionUID = 1L;

	public AgpGraphicsExportDialog() {
		super(null, false);
		for (String format : new String[] { "png", "jpg", "bmp" })
			addExportFileType(new ImageExportFileType(
					ImageIO.getImageWritersByFormatName(format).next().getOriginatingProvider()));
		addExportFileType(ImageExportFileType.getInstance("gif"));
		addExportFileType(new SVGExportFileType());
		addExportFileType(new PDFExportFileType());
		addExportFileType(new EPSExportFileType());
		addExportFileType(new EMFExportFileType());
	}

	/**
	 * Shows the dialog for target. The page is iResMul times the target's size (its size on
	 * screen, or its preferred size if it has not been laid out): a chart is drawn scaled up to
	 * it, any other target (the map) paints itself that large while it is exported.
	 */
	public void export(final Component target, AgpPropertyHandler props) {
		final int resMul = Math.max(1, props.getInt("iResMul"));
		Dimension d = target.getSize();
		if (d.width <= 0 || d.height <= 0)
			d = target.getPreferredSize();
		final Dimension size = d;
		JComponent page = new JComponent() {
			private static final long serialVersionUID = 1L;

			public void paint(Graphics g) {
				if (target instanceof ChartPanel) {
					Graphics2D g2 = (Graphics2D) g.create();
					g2.scale(resMul, resMul);
					((ChartPanel) target).getChart().draw(g2,
							new Rectangle2D.Double(0, 0, size.width, size.height));
					g2.dispose();
				} else
					target.paint(g);
			}
		};
		page.setSize(size.width * resMul, size.height * resMul);
		// the PDF, EPS and EMF writers start from the page's colours
		page.setForeground(target.getForeground());
		page.setBackground(target.getBackground());
		showExportDialog(target, "Export view as ...", page, "export");
	}
}
