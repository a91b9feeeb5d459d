package de.brisavia.ggig;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A panel whose background runs from the components' background colour at the top to white at
 * the bottom.
 */
public class JGradientPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	@Override
	protected void paintComponent(Graphics g) {
		Color top = ParsedComponent.backgroundColor != null ? ParsedComponent.backgroundColor : getBackground();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, 0, top, 0, getHeight(), Color.white));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
