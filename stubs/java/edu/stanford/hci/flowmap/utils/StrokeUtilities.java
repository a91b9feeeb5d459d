/*
 * Stand-in for edu.stanford.hci.flowmap.utils.StrokeUtilities of the Stanford flow map layout
 * library (not served by any registry): only the members the project calls.
 */
package edu.stanford.hci.flowmap.utils;

import java.awt.BasicStroke;
import java.awt.Stroke;

/** Builds the strokes of the flows; the dash pattern set last applies to all later strokes. */
public class StrokeUtilities {
	private static float[] dashPattern = null;

	/** null draws solid lines. */
	public static void setDashPattern(float[] pattern) {
		dashPattern = pattern;
	}

	public static Stroke getStroke(float width) {
		if (dashPattern == null)
			return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dashPattern, 0f);
	}
}
