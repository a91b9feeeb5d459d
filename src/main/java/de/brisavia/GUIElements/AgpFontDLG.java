package de.brisavia.GUIElements;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

/**
 * Converts font sizes and styles into the indices that the view option dialog stores, and lists
 * the monospaced font families. It is never shown.
 */
public class AgpFontDLG extends JDialog {

	private static final long serialVersionUID = 1L;

	/** The same sizes as the view option dialog's size list. */
	private static final int[] fontSizes = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 18, 24, 36 };

	private static String[] monoSpacedFonts;

	private int fontSize = 7;
	private int fontStyle = 0;

	public AgpFontDLG(Frame owner) {
		super(owner, "Font", true);
	}

	/**
	 * @param points a size in points; the nearest listed size is taken
	 */
	public void setFontSize(int points) {
		int best = 0;
		for (int i = 1; i < fontSizes.length; i++) {
			if (Math.abs(fontSizes[i] - points) < Math.abs(fontSizes[best] - points)) {
				best = i;
			}
		}
		fontSize = best;
	}

	/** @return the index into the size list {4,...,36} */
	public int getFontSize() {
		return fontSize;
	}

	/**
	 * @param awtStyle Font.PLAIN, BOLD, ITALIC or BOLD|ITALIC; the last one counts as bold
	 */
	public void setFontStyle(int awtStyle) {
		fontStyle = (awtStyle & Font.BOLD) != 0 ? 1 : (awtStyle & Font.ITALIC) != 0 ? 2 : 0;
	}

	/** @return the index into {PLAIN, BOLD, ITALIC} */
	public int getFontStyle() {
		return fontStyle;
	}

	/**
	 * @return the font families whose narrow and wide letters have the same advance
	 */
	public static synchronized String[] getMonoSpacedFonts() {
		if (monoSpacedFonts == null) {
			FontRenderContext frc = new FontRenderContext(null, false, false);
			List<String> mono = new ArrayList<String>();
			for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
				Font f = new Font(family, Font.PLAIN, 12);
				if (f.canDisplay('W') && f.getStringBounds("i", frc).getWidth() == f.getStringBounds("W", frc).getWidth()) {
					mono.add(family);
				}
			}
			monoSpacedFonts = mono.toArray(new String[0]);
		}
		return monoSpacedFonts;
	}
}
