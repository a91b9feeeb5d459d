package de.brisavia.GUIElements;

import java.awt.Color;

/**
 * The colours of the GUI: panel backgrounds and borders, and palettes for regions and flows on maps.
 */
public class AgpGUIColors {

	public static final Color creme = new Color(255, 253, 240);
	public static final Color lightBlue = new Color(173, 200, 230);
	public static final Color LIGHT_BLUE = lightBlue;
	public static final Color darkBlue = new Color(0, 0, 139);
	public static final Color LIGHT_GREY = new Color(230, 230, 230);

	private static final Color[] palette = { new Color(141, 211, 199), new Color(255, 255, 179),
			new Color(190, 186, 218), new Color(251, 128, 114), new Color(128, 177, 211),
			new Color(253, 180, 98), new Color(179, 222, 105), new Color(252, 205, 229),
			new Color(188, 128, 189), new Color(204, 235, 197), new Color(255, 237, 111),
			new Color(166, 206, 227), new Color(178, 223, 138), new Color(251, 154, 153) };

	/**
	 * @param i a region or flow index
	 * @return a colour from the palette, repeating after its end
	 */
	public static Color getColor(int i) {
		return palette[Math.floorMod(i, palette.length)];
	}

	/**
	 * @param i a region index
	 * @return a light gray that alternates with the index
	 */
	public static Color getColorGray(int i) {
		int g = 200 + Math.floorMod(i, 5) * 10;
		return new Color(g, g, g);
	}
}
