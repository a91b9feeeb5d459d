/*
 * Opens a PDF file, looks up the page of a named outline bookmark with a depth-first search, and
 * shows the document one page at a time, rendered as an image in a label with buttons to step back
 * and forward. The static showPdf is the entry point. The private constructor keeps the loaded
 * document open while the frame lives and closes it when the window is disposed. Without a
 * display, only the page number is printed and the document is closed.
 */
package de.brisavia.tableView;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Shows a page of a PDF file in a frame of its own, at the bookmark (outline item) that follows the
 * '#' of the link, e.g. "jars//GGIG_user_guide.pdf#Working with maps".
 */
public class AgpPdfViewFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	private final PDDocument doc;
	private final PDFRenderer renderer;
	private final JLabel pageLabel = new JLabel();
	private int page;

	public static AgpPdfViewFrame showPdf(String fileAndBookmark) {
		// Text after the first '#' is the bookmark; without a '#' the whole string is the file and
		// the search returns page 0.
		int hash = fileAndBookmark.indexOf('#');
		String file = hash < 0 ? fileAndBookmark : fileAndBookmark.substring(0, hash);
		String bookmark = hash < 0 ? null : fileAndBookmark.substring(hash + 1);
		try {
			PDDocument doc = Loader.loadPDF(new File(file));
			int page = findPage(doc, doc.getDocumentCatalog().getDocumentOutline(), bookmark);
			if (GraphicsEnvironment.isHeadless()) {
				System.out.println("Help: " + file + " page " + (page + 1));
				doc.close();
				return null;
			}
			AgpPdfViewFrame frame = new AgpPdfViewFrame(doc, page, file);
			frame.setVisible(true);
			return frame;
		} catch (IOException e) {
			System.err.println("Cannot open help file " + file + ": " + e.getMessage());
			return null;
		}
	}

	/** index of the page of the first outline item titled bookmark, 0 when there is none */
	static int findPage(PDDocument doc, PDOutlineNode node, String bookmark) throws IOException {
		if (node == null || bookmark == null)
			return 0;
		for (PDOutlineItem item : node.children()) {
			// Titles are compared trimmed and ignoring case; a matching item with no resolvable
			// destination page gives 0.
			if (bookmark.equalsIgnoreCase(item.getTitle().trim())) {
				PDPage p = item.findDestinationPage(doc);
				return p == null ? 0 : doc.getPages().indexOf(p);
			}
			// A positive page from a subtree ends the search; 0 counts as not found, so the walk
			// goes on to the next sibling.
			int sub = findPage(doc, item, bookmark);
			if (sub > 0)
				return sub;
		}
		return 0;
	}

	private AgpPdfViewFrame(PDDocument doc, int page, String title) {
		super(title);
		this.doc = doc;
		this.renderer = new PDFRenderer(doc);
		JButton prev = new JButton("<");
		JButton next = new JButton(">");
		prev.addActionListener(e -> showPage(this.page - 1));
		next.addActionListener(e -> showPage(this.page + 1));
		JPanel buttons = new JPanel();
		buttons.add(prev);
		buttons.add(next);
		add(buttons, BorderLayout.NORTH);
		add(new JScrollPane(pageLabel), BorderLayout.CENTER);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				try {
					AgpPdfViewFrame.this.doc.close();
				} catch (IOException ex) {
					// nothing left to release
				}
			}
		});
		// Dispose on close, so windowClosed fires and the document is released.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		showPage(page);
		setSize(700, 900);
	}

	private void showPage(int p) {
		// Requests outside 0 to pages-1, such as "<" on the first page, are ignored.
		if (p < 0 || p >= doc.getNumberOfPages())
			return;
		try {
			pageLabel.setIcon(new ImageIcon(renderer.renderImage(p, 1.3f)));
			// The page number changes only after rendering succeeds; on failure the previous icon
			// stays and the error text is shown.
			page = p;
			pageLabel.setText(null);
		} catch (IOException e) {
			pageLabel.setText(e.getMessage());
		}
	}
}
