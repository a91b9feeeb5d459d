/*
 * Stand-in for the global switches of the Stanford flow map layout library (not served by any
 * registry): only the members the project calls.
 */
package edu.stanford.hci.flowmap.model;

import java.awt.Color;

public class Globals {
	/** Route the flows as a merged tree; false draws one direct edge per flow. */
	public static boolean runNodeEdgeRouting = true;
	/** Kept for the callers; no adjustment pass is made. */
	public static boolean useLayoutAdjustment = false;
	/** Colour of the flows drawn next. */
	public static Color currentColor = Color.blue;
}
