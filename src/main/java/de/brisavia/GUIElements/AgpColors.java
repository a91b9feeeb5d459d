package de.brisavia.GUIElements;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

/**
 * The colour scheme of a table view: background, grid and header colours. store writes the line
 * MARKER, then one "name=rgb" line per colour; load reads such lines back until the end of the
 * reader.
 */
public class AgpColors {

	/** Starts the colour lines, so that a reader of the lines before them can stop there. */
	public static final String MARKER = "[AgpColors]";

	private Color tableBackground = Color.white;
	private Color tableGridColor = Color.lightGray;
	private Color tableHeaderBackground = AgpGUIColors.creme;
	private Color tableHeaderForeground = Color.black;

	public Color getTableBackground() {
		return tableBackground;
	}

	public void setTableBackground(Color c) {
		tableBackground = c;
	}

	public Color getTableGridColor() {
		return tableGridColor;
	}

	public void setTableGridColor(Color c) {
		tableGridColor = c;
	}

	public Color getTableHeaderBackground() {
		return tableHeaderBackground;
	}

	public void setTableHeaderBackground(Color c) {
		tableHeaderBackground = c;
	}

	public Color getTableHeaderForeground() {
		return tableHeaderForeground;
	}

	public void setTableHeaderForeground(Color c) {
		tableHeaderForeground = c;
	}

	public void store(Writer w) throws IOException {
		w.write(MARKER + "\n");
		w.write("tableBackgroundColor=" + tableBackground.getRGB() + "\n");
		w.write("tableGridColor=" + tableGridColor.getRGB() + "\n");
		w.write("tableHeaderBackgroundColor=" + tableHeaderBackground.getRGB() + "\n");
		w.write("tableHeaderForegroundColor=" + tableHeaderForeground.getRGB() + "\n");
	}

	/**
	 * Lines of other keys and lines that do not parse are skipped.
	 */
	public void load(BufferedReader br) throws IOException {
		String s;
		while ((s = br.readLine()) != null) {
			int i = s.indexOf('=');
			if (i < 0) {
				continue;
			}
			Color c;
			try {
				c = new Color(Integer.parseInt(s.substring(i + 1).trim()), true);
			} catch (NumberFormatException e) {
				continue;
			}
			switch (s.substring(0, i).trim()) {
			case "tableBackgroundColor": tableBackground = c; break;
			case "tableGridColor": tableGridColor = c; break;
			case "tableHeaderBackgroundColor": tableHeaderBackground = c; break;
			case "tableHeaderForegroundColor": tableHeaderForeground = c; break;
			default:
			}
		}
	}
}
