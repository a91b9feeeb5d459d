package de.brisavia.GUIElements;

import de.brisavia.tableView.AgpPdfViewFrame;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * Tool bar of a data view or raster map. Each button carries its command as accessible name (the
 * owner dispatches on it) and shows the icon named after it from icons/ beside this class; with an
 * applet the icon comes from the applet's code base.
 */
public class AgpToolBar extends JToolBar {
	private static final long serialVersionUID = 1L;

	private Applet applet;
	private ActionListener owner;
	private JButton pdfButton;
	private String pdfLink = "";

	public AgpToolBar(Applet applet, ActionListener owner, String title) {
		super(title);
		this.applet = applet;
		this.owner = owner;
	}

	/**
	 * A button for cmd, which reports to the owner.
	 */
	public JComponent addButton(String cmd, boolean enabled) {
		JButton b = makeButton(cmd, enabled);
		b.addActionListener(owner);
		return b;
	}

	/**
	 * A button for cmd, which reports its clicks to the mouse listener only (the pivot button
	 * tells left from right clicks).
	 */
	public JComponent addButton(String cmd, boolean enabled, MouseListener listener) {
		JButton b = makeButton(cmd, enabled);
		b.addMouseListener(listener);
		return b;
	}

	private JButton makeButton(String cmd, boolean enabled) {
		JButton b = new JButton();
		ImageIcon icon = loadImageIcon(cmd);
		if (icon != null)
			b.setIcon(icon);
		else
			b.setText(cmd);
		b.getAccessibleContext().setAccessibleName(cmd);
		b.setToolTipText(cmd);
		b.setMargin(new Insets(1, 1, 1, 1));
		b.setEnabled(enabled);
		add(b);
		return b;
	}

	/**
	 * Adds a component; a true flag keeps it from taking focus, as tool bar buttons do.
	 */
	public Component add(Component c, boolean noFocus) {
		if (noFocus)
			c.setFocusable(false);
		return add(c);
	}

	/**
	 * Images are stored under lower-case names with '_' for blanks ("Zoom in" is zoom_in.png).
	 */
	private URL findImage(String name) {
		name = name.toLowerCase().replace(' ', '_');
		try {
			if (applet != null)
				return new URL(applet.getCodeBase(), "icons/" + name + ".png");
		} catch (Exception e) {
		}
		return AgpToolBar.class.getResource("icons/" + name + ".png");
	}

	/**
	 * Null when no image of that name exists.
	 */
	public Image loadImage(String name) {
		URL url = findImage(name);
		return url == null ? null : new ImageIcon(url).getImage();
	}

	public ImageIcon loadImageIcon(String name) {
		URL url = findImage(name);
		return url == null ? null : new ImageIcon(url);
	}

	/**
	 * An empty link removes the help button; otherwise the button opens the PDF at the link's
	 * bookmark ("file.pdf#Name").
	 */
	public void setPdfLink(String link) {
		pdfLink = link == null ? "" : link;
		if (pdfLink.isEmpty()) {
			if (pdfButton != null)
				remove(pdfButton);
			pdfButton = null;
		} else if (pdfButton == null) {
			pdfButton = new JButton(loadImageIcon("info"));
			pdfButton.setToolTipText("Open the documentation of this table");
			pdfButton.addActionListener(e -> AgpPdfViewFrame.showPdf(pdfLink));
			add(pdfButton, true);
		}
	}
}
